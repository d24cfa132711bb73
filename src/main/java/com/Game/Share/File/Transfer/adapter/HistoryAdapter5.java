/*
 * Shows transfer history as a list grouped by day: each day has a DateGroup row, then a
 * GroupHeader row with the file count and total size, then one Pair row per file. In each Pair,
 * second is the FileInfo2 and first is -2 for the day's last file and 1 for the others.
 * getItemViewType maps these rows to four layouts, bindViewHolder fills them, and a per-file popup
 * menu opens, shares or deletes the file. A long press starts selection mode, which keeps chosen
 * FileInfo2 objects in selectedItems and reports their count to the owning HistoryFileFragment.
 * After a delete, refreshAfterRemoval strips the group rows and groupByDate rebuilds them from the
 * Pairs that remain.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.GroupHeader;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.HistoryFileFragment;
import com.Game.Share.File.Transfer.fragment.SelectableFragment;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.transfer.Analytics;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.PathRegistry;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.TransferRecordDao;

public class HistoryAdapter5 extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener
        , CompoundButton.OnCheckedChangeListener {

    /**
     * While true, check boxes are shown and the more button is hidden, and a tap on a row toggles
     * its check box instead of opening the file.
     */
    private boolean selectionMode;
    /**
     * Holds the FileInfo2 objects themselves, so contains, containsAll and remove on this list
     * test membership with FileInfo2 equals.
     */
    private ArrayList<FileInfo2> selectedItems = new ArrayList<>();
    public HistoryFileFragment fragment;

    public ArrayList<FileInfo2> getSelectedItems() {
        return selectedItems;
    }

    public void selectItem(FileInfo2 item) {
        // Selection mode turns on even when item is null, in which case only the count is
        // reported; showing the check boxes still needs a notifyDataSetChanged from the caller.
        selectionMode = true;
        if (item != null) selectedItems.add(item);
        fragment.onSelectionChanged(selectedItems.size());
    }

    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        fragment.onSelectionChanged(selectedItems.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public HistoryAdapter5(HistoryFileFragment f) {
        super();
        this.fragment = f;
    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        // With no payloads this is a full bind. With payloads, a file row only has its R.id.fl
        // visibility recomputed, and its thumbnail, name and check box keep their earlier state.
        if (payloads == null || payloads.isEmpty()) {
            bindViewHolder(holder, position);
        } else {
            Object o = getItem(position);
            if (o instanceof DateGroup || o instanceof GroupHeader)
            {
                // todo 日期或标题改变了怎么办？
            }
            else {
                // Keeps the row tag on the current Pair, which onClick and onLongClick read.
                holder.getItemView().setTag(o);
                FileInfo2 f = (FileInfo2) ((Pair) o).second;
                // Same outcome as the full bind: R.id.fl is hidden for received files, shown for
                // extra1Flag entries when PathRegistry contains the path, shown for other archives
                // unless SizeFormatter.isHidden reports the path, and hidden otherwise.
                if ((FileTypeUtil.isArchive(f.path) || f.extra1Flag) && !fragment.isReceiveType()) {
                    if (f.extra1Flag) {
                        holder.findView(R.id.fl).setVisibility(PathRegistry.contains(f.path) ? View.VISIBLE : View.GONE);
                    } else {
                        holder.findView(R.id.fl).setVisibility(!SizeFormatter.isHidden(f.path) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    holder.findView(R.id.fl).setVisibility(View.GONE);//不显示
                }
            }
        }
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        Object o = getItem(position);
        if (o instanceof DateGroup) {
            // The day key is a millisecond timestamp, formatted in the device locale's medium date
            // style.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            holder.findTextView(R.id.d8).setText(
                    df.format(new Date(((DateGroup) o).date)));
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The listener is detached before setChecked, so restoring the state during bind does
            // not run onCheckedChanged and change selectedItems.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setTag(o);
            // The day box is checked only when every file of that day is in the selection.
            checkBox.setChecked(selectedItems.containsAll(((DateGroup) o).items));
            checkBox.setOnCheckedChangeListener(this);
        } else if (o instanceof GroupHeader) {
            GroupHeader group = (GroupHeader) o;
            TextView txt = holder.findTextView(R.id.ge);
            // The header text is built from R.string.a with the file count and the formatted total
            // byte size.
            txt.setText(fragment.getString(R.string.a, group.count, SizeFormatter.format(group.totalSize)));
        } else {
            Pair orgPair = (Pair) o;
            FileInfo2 f = (FileInfo2) orgPair.second;
            if (fragment.isReceiveType()) {
                holder.findView(R.id.fl).setVisibility(View.GONE);//接收的文件不显示
            } else {
                if (f.extra1Flag) {
                    holder.findView(R.id.fl).setVisibility(PathRegistry.contains(f.path) ? View.VISIBLE : View.GONE);
                } else if (FileTypeUtil.isArchive(f.path)) {
                    holder.findView(R.id.fl).setVisibility(!SizeFormatter.isHidden(f.path) ? View.VISIBLE : View.GONE);
                } else
                    holder.findView(R.id.fl).setVisibility(View.GONE);//不显示
            }

            ImageView img = holder.findImageView(R.id.cu);
            File file = new File(f.path);
            // Thumbnails depend on whether the path is an existing regular file. Image and video
            // loads are skipped while the fragment is not active, which leaves img unchanged.
            if (file.exists() && !file.isDirectory()) {
                if (FileTypeUtil.isImage(f.path)) {
                    if (fragment.isFragmentActive()) {
                        Glide.with(fragment)
                                .load(Uri.fromFile(file))
                                .apply(new RequestOptions().placeholder(R.mipmap.am))
                                .centerCrop()
                                .into(img);
                    }
                } else if (FileTypeUtil.isVideo(f.path)) {
                    if (fragment.isFragmentActive()) {
                        Glide.with(fragment)
                                .load(f.path)
                                .apply(new RequestOptions().placeholder(R.drawable.e6))
                                .centerCrop()
                                .into(img);
                    }
                } else if (FileTypeUtil.isAudio(f.path)) {
                    Glide.with(fragment).load(new AudioCoverModel(f.path))
                            .apply(new RequestOptions().placeholder(R.mipmap.b8)).centerCrop()
                            .into(img);

                } else if (FileTypeUtil.isArchive(f.path)) {
                    Glide.with(fragment).load(
                                    PathUtils.resolve(f.path))
                            .apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop()
                            .into(holder.findImageView(R.id.cu));
                } else {
                    img.setImageResource(R.mipmap.ax);
                }
            } else {
                // A missing path or a directory gets a generic icon, except extra1Flag entries,
                // whose icon is loaded from base.apk inside that path.
                if (f.extra1Flag) {
                    Glide.with(fragment).load(
                                    PathUtils.resolve(f.path + "/base.apk"))
                            .apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop()
                            .into(holder.findImageView(R.id.cu));
                } else
                    img.setImageResource(R.mipmap.ay);
            }
            // A file with hasExtra2 gets the R.string.d4 text appended in parentheses after its
            // name.
            if (f.hasExtra2)
                holder.findTextView(R.id.oi).setText(f.name + String.format(" (%s)", fragment.getString(R.string.d4)));
            else
                holder.findTextView(R.id.oi).setText(f.name);
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(f.size));
            ImageView ok = holder.findImageView(R.id.i4);
            ok.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            // Only state 2 rows get the more-menu icon and listener, and only they are clickable
            // and long-clickable. All other states get the other icon with no listener.
            ok.setImageResource(f.state == 2 ? R.drawable.co : R.drawable.ce);
            ok.setOnClickListener(f.state == 2 ? v -> {
                Analytics.logEvent("Click_History", "HistoryClick_More");
                showPopupMenu(o, v);
            } : null);
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The same detach-then-set order as the day box, so binding never changes the
            // selection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedItems.contains(orgPair.second));
            checkBox.setTag(o);
            checkBox.setOnCheckedChangeListener(this);
            // Storing the check box under R.id.ls lets onClick toggle it in selection mode without
            // looking the view up again.
            holder.getItemView().setTag(R.id.ls, checkBox);
            // Replaces the position tag that onBindViewHolder set with the Pair, so the base
            // listener's Integer check does not match file rows.
            holder.getItemView().setTag(o);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            holder.getItemView().setClickable(f.state == 2);
            holder.getItemView().setLongClickable(f.state == 2);
        }
    }


    /**
     * Builds the per-file menu from R.menu.d, anchored on the tapped more button, and runs the
     * chosen action on the file behind the Pair.
     */
    public void showPopupMenu(Object o, View v) {
        FileInfo2 f = (FileInfo2) ((Pair) o).second;
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), v);
        popupMenu.getMenuInflater().inflate(R.menu.d, popupMenu.getMenu());
        MenuItem item = popupMenu.getMenu().findItem(R.id.m9);
        Fragment parentFragment = fragment.getParentFragment();
        boolean singleSelect = false;
        if (parentFragment instanceof SelectableFragment) {
            singleSelect = ((SelectableFragment) parentFragment).isSingleSelected();
        }
        // The R.id.m9 entry is hidden for directories and whenever the parent SelectableFragment
        // reports single-select mode.
        if ((item != null && new File(f.path).isDirectory()) || singleSelect) {
            item.setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.im) {
                    // openItem returns true only when the file is missing, so this returns false
                    // in that case and true otherwise.
                    return !openItem(f);
                } else if (menuItem.getItemId() == R.id.dd) {
                    confirmDeleteFromDisk(f, o);
                    return true;
                } else if (menuItem.getItemId() == R.id.m9) {//打开方式
                    // Checks that the file exists, then hands its absolute path to
                    // FileOpener.shareFiles with a wildcard MIME type.
                    File file = new File(((FileInfo2) ((Pair) o).second).path);
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    ArrayList<String> list = new ArrayList<>();
                    list.add(file.getAbsolutePath());
                    FileOpener.shareFiles(fragment.getActivity(), list, "*/*");
                    return true;
                } else if (menuItem.getItemId() == R.id.ca) {
                    confirmDelete(f, o);
                    return true;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public void confirmDelete(FileInfo2 f, Object o) {
        // Deletes only the history record that matches both the path and the date, and leaves the
        // file on disk.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.bd)
                .setMessage(R.string.bc)
                .setPositiveButton(R.string.ba, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new TransferRecordDao().deleteByClause("_path=? and _date=?",
                                new String[]{f.path, "" + f.date});

                        // The row must leave the list before refreshAfterRemoval, so that the
                        // rebuilt headers count only the remaining files.
                        getItems2().remove(o);
                        refreshAfterRemoval();
                        // After regrouping, refresh is disabled on the fragment, the history and
                        // parent data are notified, and any selection is cleared.
                        fragment.setRefreshEnabled(false);
                        fragment.notifyHistoryChanged();
                        clearSelection();
                        fragment.notifyParentDataChanged();
                    }
                }).setNegativeButton(R.string.b2, null).show();
    }

    public void confirmDeleteFromDisk(FileInfo2 f, Object o) {
        // Deletes the file from disk, then does the same list and record cleanup as confirmDelete;
        // if the delete fails, nothing else changes.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.cd)
                .setMessage(R.string.cb)
                .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean success = SizeFormatter.deleteFile(new File(f.path));
                        if (success) {
                            // Rescanning the deleted path lets the media index drop its entry.
                            MediaScannerConnection.scanFile(App.getContext(), new String[]{f.path}, null, null);
                            new TransferRecordDao().deleteByClause("_path=? and _date=?",
                                    new String[]{f.path, "" + f.date});

                            getItems2().remove(o);
                            refreshAfterRemoval();
                            fragment.setRefreshEnabled(false);
                            fragment.notifyHistoryChanged();
                            clearSelection();
                            fragment.notifyParentDataChanged();
                        }
                    }
                }).setNegativeButton(R.string.b2, null).show();
    }

    /**
     * Returns true only after showing the not-found toast for a missing path, and false in every
     * other case, including a directory that cannot be listed.
     */
    public boolean openItem(FileInfo2 finfo) {
        File file = new File(finfo.path);
        if (!file.exists()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (file.isDirectory()) {//文件夹
            // An extra1Flag directory is not browsed: the absolute paths of its direct children go
            // to the connection helper's openApks.
            if (finfo.extra1Flag) {//应用，交给连接助手处理其内部文件
                File[] list = file.listFiles();
                // listFiles returns null when the directory cannot be read, and then nothing is
                // opened.
                if (list == null) {
                    return false;
                }
                ArrayList<String> paths = new ArrayList<>();
                for (File ff : list) {
                    paths.add(ff.getAbsolutePath());
                }
                fragment.getConnectionHelper().openApks(paths);
                return false;
            } else {//打开一个文件夹
                // Any other directory opens in OpenDirActivity, with its absolute path in the
                // "path" extra.
                fragment.startActivity(new Intent(fragment.getActivity(), OpenDirActivity.class)
                        .putExtra("path", file.getAbsolutePath()));
            }
        } else if (FileTypeUtil.isArchive(file.getAbsolutePath())) {//压缩文件
            // Archives go to the connection helper's openApk, and all other files go to
            // FileOpener.openFile.
            fragment.getConnectionHelper().openApk(file.getAbsolutePath());
        } else {
            FileOpener.openFile(fragment.getActivity(), new File(finfo.path));//其它文件
        }
        return false;
    }

    /**
     * Works on the adapter's own list in place. It removes the DateGroup and GroupHeader rows so
     * that only Pairs remain for groupByDate. If no Pairs remain, groupByDate skips setItems and
     * only notifies, so the adapter keeps this now-empty list and reports zero rows.
     */
    public void refreshAfterRemoval() {
        fragment.updateEmptyState();
        List<Object> data = getItems2();
        if (data != null) {
            List<Object> dataNew = new ArrayList<>();
            for (Object o : data) {
                if (!(o instanceof Pair))
                    dataNew.add(o);
            }
            data.removeAll(dataNew);
            groupByDate(data);
            fragment.updateEmptyState();
        }
    }

    /**
     * Expects every entry to be a Pair holding a FileInfo2, and groups the entries by zeroDate.
     * For example, files a1 and a2 on day A and b1 on a later day B give: DateGroup B, a header
     * with count 1, Pair(-2, b1), DateGroup A, a header with count 2, Pair(1, a1), Pair(-2, a2).
     */
    private void groupByDate(final List<Object> items) {
        if (items != null && !items.isEmpty()) {
            //按日期重新排序，组成新表
            HashMap<Long, ArrayList<FileInfo2>> map = new HashMap();
            for (Object item : items) {
                FileInfo2 file = (FileInfo2) ((Pair) item).second;
                // A HashMap keyed by zeroDate collects each day's files in list order. The map's
                // own order is discarded by the sort below.
                if (map.containsKey(file.zeroDate)) {
                    map.get(file.zeroDate).add(file);
                } else {
                    ArrayList<FileInfo2> list2 = new ArrayList();
                    list2.add(file);
                    map.put(file.zeroDate, list2);
                }
            }
            //按日期倒序排
            List<Map.Entry<Long, ArrayList<FileInfo2>>> entries = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<FileInfo2>> entry : map.entrySet()) {
                entries.add(entry);
            }
            // Reversing the ascending key comparator puts the newest zeroDate first. Within a day,
            // files keep their input order.
            Collections.sort(entries, Collections.reverseOrder(
                    new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
                        @Override
                        public int compare(Map.Entry<Long, ArrayList<FileInfo2>> entry1
                                , Map.Entry<Long, ArrayList<FileInfo2>> entry2) {
                            // The null and identity checks come before the key comparison. Map
                            // entries from entrySet are not null, so in practice only the key
                            // comparison decides the order.
                            if (entry1 == null) {
                                return -1;
                            }
                            if (entry2 == null) {
                                return 1;
                            }
                            if (entry1 == entry2) {
                                return 0;
                            }
                            if (entry1.getKey() < entry2.getKey()) {
                                return -1;
                            } else
                                return entry1.getKey() > entry2.getKey() ? 1 : 0;
                        }
                    }));
            List<Object> newItems = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<FileInfo2>> entryValue : entries) {
                DateGroup dateGroup = new DateGroup();
                dateGroup.date = entryValue.getKey();
                dateGroup.items = entryValue.getValue();
                newItems.add(dateGroup);
                ArrayList<FileInfo2> group = new ArrayList<>();
                for (FileInfo2 info : entryValue.getValue()) {
                    group.add(info);
                }
                if (group.size() > 0) {
                    GroupHeader header = new GroupHeader();
                    // The header is built from a copy of the day's list. Its count is that list's
                    // size, and its total is the sum of file sizes, for example sizes 100 and 250
                    // give a total of 350.
                    header.count = group.size();
                    // Equal to the map key, since every file in the group shares zeroDate.
                    header.date = group.get(0).zeroDate;
                    long tot = 0;
                    for (FileInfo2 item : group) {
                        tot += item.size;
                    }
                    header.totalSize = tot;
                    newItems.add(header);
                    for (FileInfo2 item : group) {
                        // The row whose index is the last one gets first -2, which getItemViewType
                        // maps to layout da. Every other row gets 1 and layout d9.
                        if (group.indexOf(item) == group.size() - 1) {
                            newItems.add(Pair.create(-2, item));
                        } else {
                            newItems.add(Pair.create(1, item));
                        }
                    }
                }
            }
            // The rebuilt list replaces the adapter's list only when there was something to group.
            // notifyDataSetChanged runs in both cases.
            setItems(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The type numbers match getItemViewType: 0 is a GroupHeader, 2 is a DateGroup, 3 is a
        // day's last file, and any other value inflates the regular file layout.
        if (viewType == 0) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.d1, parent, false));
        } else if (viewType == 2) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fi, parent, false));
        } else if (viewType == 3) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.da, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.d9, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItem(position);
        if (o instanceof GroupHeader) {
            return 0;
        } else if (o instanceof DateGroup) {
            return 2;
        } else {
            // The cast assumes every non-group row is a Pair with an Integer first. Any first
            // value other than -2 falls through to type 4.
            int type = (Integer) ((Pair) o).first;
            if (type == -2) {
                return 3;
            }
        }
        return 4;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        Object o = btn.getTag();
        // For a day box, the day's files are removed first and added back only when checked.
        // Checking therefore never duplicates entries, and unchecking drops every file of that
        // day.
        if (o instanceof DateGroup) {
            DateGroup date = (DateGroup) o;
            selectedItems.removeAll(date.items);
            notifyDataSetChanged();
            if (checked) {
                selectedItems.addAll(date.items);
                notifyDataSetChanged();
            }
            fragment.onSelectionChanged(selectedItems.size());
            return;
        }
        Pair orgPair = (Pair) o;
        if (checked) {
            // A single file's box adds or removes just its FileInfo2. The full refresh that
            // follows updates that day's box through containsAll.
            selectedItems.add((FileInfo2) orgPair.second);
        } else {
            selectedItems.remove(orgPair.second);
        }
        fragment.onSelectionChanged(selectedItems.size());
        notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View view) {
        // Once selection mode is on, the long press is not consumed.
        if (selectionMode) {
            return false;
        }
        // The fragment is told to clear its selection state before this press starts a new
        // selection.
        this.fragment.onSelectionCleared();

        Object o = view.getTag();
        // Only file rows carry a Pair tag. Other views return true without starting selection.
        if (o instanceof Pair) {
            selectItem(((FileInfo2) ((Pair) o).second));
            notifyDataSetChanged();
        } else {
            return true;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The base handler acts only on Integer tags. File rows carry a Pair after bind, so it
        // does nothing for them.
        super.onClick(view);
        if (selectionMode) {
            // Toggling the stored check box runs onCheckedChanged, which updates selectedItems and
            // the count.
            Object o = view.getTag(R.id.ls);
            if (o instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) o).toggle();
            }
            return;
        }
        if (view.getTag() instanceof Pair) {
            Pair<Integer, FileInfo2> id = (Pair<Integer, FileInfo2>) view.getTag();
            // Rows in state 1 are never opened by a tap. Rows in any other state go to openItem.
            if (id.second.state != 1) {
                openItem(id.second);
            }
        }
    }
}
