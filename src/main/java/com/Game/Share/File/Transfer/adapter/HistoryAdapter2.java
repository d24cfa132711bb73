/*
 * Shows the transfer history as one flat list of mixed rows: a DateGroup with a day label and a
 * group checkbox, a GroupHeader with a file count and total size, then Pair rows holding a
 * FileInfo2, where key -2 marks the last file of a day. A long press on a row enters select mode,
 * which shows checkboxes and hides the per-row menu button. selectedItems is kept here, and its
 * size is reported to TransferListFragment after each change. The popup menu and the delete
 * dialogs remove a row from the item list and call rebuildList, which drops every group row and
 * regroups the remaining files by zeroDate.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.GroupHeader;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.TransferListFragment;
import com.Game.Share.File.Transfer.fragment.HistoryFragment;
import com.Game.Share.File.Transfer.glide.ApkIconModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.transfer.Analytics;
import app.transfer.MimeTypes;
import app.transfer.FileOpener;
import app.transfer.PathRegistry;
import app.transfer.FileTypeUtil;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.TransferRecordDao;

/**
 * 历史记录适配器
 */
public class HistoryAdapter2 extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * When true, checkboxes are shown and the more button is hidden. selectItem sets it and
     * clearSelection resets it.
     */
    private boolean selectMode;
    public TransferListFragment fragment;
    /**
     * This is a list, not a set, so contains and remove compare with equals, and removeAll drops
     * every equal entry.
     */
    private ArrayList<FileInfo2> selectedItems = new ArrayList<>();

    public HistoryAdapter2(TransferListFragment transferListFragment) {
        this.fragment = transferListFragment;
    }

    /**
     * Returns the field itself, so callers see later changes and can change the selection
     * directly.
     */
    public ArrayList<FileInfo2> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * @param selectedItem 当前文件详情
     */
    public void selectItem(FileInfo2 selectedItem) {
        // Select mode starts even for a null item, and the fragment is still told the current
        // count.
        selectMode = true;
        if (selectedItem != null) {
            selectedItems.add(selectedItem);
        }
        fragment.notifyParentSelection(selectedItems.size());
    }

    public void clearSelection() {
        selectMode = false;
        selectedItems.clear();
        fragment.notifyParentSelection(selectedItems.size());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Fills a row by its item class: DateGroup gets the formatted day and a group checkbox,
     * GroupHeader gets the count and size text, and any other item is treated as a Pair whose
     * second value is the FileInfo2.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        final Object item = getItem(position);
        if (item instanceof DateGroup) {
            DateGroup dateGroup = (DateGroup) item;
            holder.findTextView(R.id.d8).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(dateGroup.date)));
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            // The group box is checked only when every file of that day is selected. For example,
            // with 2 of 3 files selected, containsAll is false and the box shows unchecked.
            checkBox.setChecked(selectedItems.containsAll(dateGroup.items));
            // The DateGroup itself is the tag, so onCheckedChanged can tell a group toggle from a
            // single file toggle.
            checkBox.setTag(item);
            checkBox.setOnCheckedChangeListener(this);
        } else if (item instanceof GroupHeader) {
            GroupHeader groupHeader = (GroupHeader) item;
            holder.findTextView(R.id.ge).setText(fragment.getString(R.string.a, groupHeader.count, SizeFormatter.format(groupHeader.totalSize)));
        } else {
            FileInfo2 fileInfo = (FileInfo2) ((Pair) item).second;
            // The R.id.fl view is shown only for type 2 rows. Those with extra1Flag show it when
            // PathRegistry contains the path, and the rest show it unless the path is an APK.
            if (fileInfo.type != 2) {
                holder.findView(R.id.fl).setVisibility(View.GONE);
            } else if (fileInfo.extra1Flag) {
                holder.findView(R.id.fl).setVisibility(PathRegistry.contains(fileInfo.path) ? View.VISIBLE : View.GONE);
            } else {
                holder.findView(R.id.fl).setVisibility(FileTypeUtil.isApk(fileInfo.path) ? View.GONE : View.VISIBLE);
            }
            // folder entries take their icon from the base.apk inside the folder
            ApkIconModel iconModel = fileInfo.type != 1 && fileInfo.extra1Flag ? new ApkIconModel(fileInfo.path + "/base.apk") : new ApkIconModel(fileInfo.path);
            Glide.with(fragment)
                    .load(PathUtils.resolve(iconModel.getPath()))
                    .apply(new RequestOptions().placeholder(R.mipmap.ap))
                    .centerCrop()
                    .into(holder.findImageView(R.id.cu));
            // Rows with hasExtra2 get the R.string.d4 text appended in parentheses after the name.
            if (fileInfo.hasExtra2) {
                holder.findTextView(R.id.oi).setText(fileInfo.name + String.format(" (%s)", fragment.getString(R.string.d4)));
            } else {
                holder.findTextView(R.id.oi).setText(fileInfo.name);
            }
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(fileInfo.size));
            ImageView moreView = holder.findImageView(R.id.i4);
            // Type 2 rows get the co icon and a menu listener. Other rows get a null listener, so
            // a listener left on a recycled view is cleared.
            moreView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
            moreView.setImageResource(fileInfo.type == 2 ? R.drawable.co : R.drawable.ce);
            moreView.setOnClickListener(fileInfo.type == 2 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Click_History", "HistoryClick_More");
                    showItemMenu(item, v);
                }
            } : null);
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // Detached before setChecked so rebinding a recycled row does not change
            // selectedItems.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedItems.contains(fileInfo));
            checkBox.setTag(fileInfo);
            checkBox.setOnCheckedChangeListener(this);
            holder.getItemView().setTag(R.id.ls, checkBox);
            // onClick and onLongClick read the FileInfo2 from this plain tag and the checkbox from
            // the R.id.ls tag.
            holder.getItemView().setTag(fileInfo);
            holder.getItemView().setOnLongClickListener(this);
            holder.getItemView().setOnClickListener(this);
            // Only type 2 rows react to taps and long presses, so other rows cannot start select
            // mode.
            holder.getItemView().setClickable(fileInfo.type == 2);
            holder.getItemView().setLongClickable(fileInfo.type == 2);
        }
    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        // With no payload, a full bind is done instead.
        if (payloads == null || payloads.isEmpty()) {
            bindViewHolder(holder, position);
            return;
        }
        Object item = getItem(position);
        if (item instanceof Pair) {
            FileInfo2 fileInfo = (FileInfo2) ((Pair) item).second;
            if (fileInfo.type == 2) {
                if (fileInfo.extra1Flag) {
                    holder.findView(R.id.fl).setVisibility(PathRegistry.contains(fileInfo.path) ? View.VISIBLE : View.GONE);
                } else {
                    // The partial update checks the file and its tag again. For non-extra1Flag
                    // files it also needs fragment.isTypeOne() to be false before showing R.id.fl,
                    // which the full bind does not check.
                    holder.findView(R.id.fl).setVisibility((!fragment.isTypeOne() && !FileTypeUtil.isApk(fileInfo.path)) ? View.VISIBLE : View.GONE);
                }
            } else {
                holder.findView(R.id.fl).setVisibility(View.GONE);
            }
            holder.getItemView().setTag(fileInfo);
        }
    }


    /**
     * Maps view types to layouts: 0 to d1 for GroupHeader, 2 to fi for DateGroup, 3 to da for the
     * last file of a day, and any other value to d9.
     */
    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.d1, parent, false));
        } else if (viewType == 2) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fi, parent, false));
        } else if (viewType == 3) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.da, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.d9, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof GroupHeader) {
            return 0;
        } else if (item instanceof DateGroup) {
            return 2;
        } else {
            Pair pair = (Pair) item;
            // The Pair key must be an Integer. Key -2 gives type 3 and any other key, such as 1,
            // gives type 4.
            return (((Integer) pair.first).intValue() == -2) ? 3 : 4;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DateGroup dateGroup;
        Object tag = buttonView.getTag();
        if (tag instanceof DateGroup) {
            dateGroup = (DateGroup) tag;
            // The day's files are removed first, so checking the group never adds them twice. For
            // example, with 1 of 3 already selected, removeAll leaves 0 of them and addAll brings
            // the count of that day to 3.
            this.selectedItems.removeAll(dateGroup.items);
            // The list is rebound so every file checkbox of the day matches the group box.
            notifyDataSetChanged();
            if (isChecked) {
                this.selectedItems.addAll(dateGroup.items);
            }
            notifyDataSetChanged();
            this.fragment.notifyParentSelection(this.selectedItems.size());
            return;
        }
        // Any tag that is not a DateGroup is treated as a FileInfo2 set during binding.
        FileInfo2 fileInfo = (FileInfo2) tag;
        if (isChecked) {
            this.selectedItems.add(fileInfo);
        } else {
            this.selectedItems.remove(fileInfo);
        }
        notifyDataSetChanged();
        this.fragment.notifyParentSelection(this.selectedItems.size());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // In select mode a tap only toggles the row's checkbox, which updates the selection
        // through onCheckedChanged. Otherwise a non-type-1 file is opened or sent.
        if (selectMode) {
            Object checkBox = view.getTag(R.id.ls);
            if (checkBox instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) checkBox).toggle();
                return;
            }
            return;
        }
        Object tag = view.getTag();
        if (tag instanceof FileInfo2) {
            FileInfo2 fileInfo = (FileInfo2) view.getTag();
            if (fileInfo.type != 1) {
                openItem(fileInfo);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false in select mode so the press is not consumed. Otherwise it enters select
        // mode with this file, rebinds so checkboxes appear, and returns true so no click follows.
        if (selectMode) {
            return false;
        }
        fragment.notifyParentAction();
        selectItem((FileInfo2) v.getTag());
        notifyDataSetChanged();

        return true;
    }

    public void showItemMenu(Object row, View view) {
        final Pair pair = (Pair) row;
        final FileInfo2 fileInfo = (FileInfo2) pair.second;
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.d, popupMenu.getMenu());
        boolean singleItemSelected = false;
        MenuItem openOtherItem = popupMenu.getMenu().findItem(R.id.m9);
        Fragment parentFragment = fragment.getParentFragment();
        // Only a HistoryFragment parent can report a single selected item. For any other parent,
        // the flag stays false.
        if (parentFragment instanceof HistoryFragment) {
            singleItemSelected = ((HistoryFragment) parentFragment).isSingleItemSelected();
        }
        // The m9 share entry is hidden for directories, or when the parent reports a single
        // selected item.
        if ((openOtherItem != null && new File(fileInfo.path).isDirectory()) || singleItemSelected) {
            openOtherItem.setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.im) {
                    // openItem returns true only when the file is missing, so the handler then
                    // reports the click as not handled.
                    return !openItem(fileInfo);
                } else if (item.getItemId() == R.id.dd) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    // The file is deleted from disk first. Only if that succeeds are the media
                    // scan, record removal and list rebuild done.
                    builder.setTitle(R.string.cd).setMessage(R.string.cb).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(((FileInfo2) pair.second).path);
                            if (SizeFormatter.deleteFile(file)) {
                                // The path is rescanned so the media store can drop its entry for
                                // the deleted file.
                                MediaScannerConnection.scanFile(App.getContext(), new String[]{((FileInfo2) pair.second).path}, null, null);
                                // The record is matched by path and by date, with the date passed
                                // as its decimal string.
                                new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo.path, "" + fileInfo.date});
                                getItems2().remove(row);
                                rebuildList();
                                fragment.setNeedRefresh(false);
                                fragment.notifyHistoryChanged();
                            }
                        }
                    }).setNegativeButton(R.string.b2, null).show();
                    return true;
                } else if (item.getItemId() == R.id.m9) {
                    File file = new File(((FileInfo2) pair.second).path);
                    // Sharing is refused with a toast when the file is gone, and the handler
                    // returns false.
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    ArrayList paths = new ArrayList();
                    paths.add(file.getAbsolutePath());
                    FileOpener.shareFiles(fragment.getActivity(), paths, MimeTypes.getMimeType(file.getAbsolutePath()));
                    return true;
                } else if (item.getItemId() != R.id.ca) {
                    return true;
                } else {
                    // ca removes only the history record, through confirmDelete, and leaves the
                    // file on disk.
                    confirmDelete(fileInfo, row);
                    return true;
                }
            }
        });
        popupMenu.show();
    }

    /**
     * Removes the record matched by path and date and rebuilds the list. It also ends select mode,
     * so the fragment sees a count of 0, and then asks the parent to refresh.
     */
    public void confirmDelete(final FileInfo2 fileInfo, final Object row) {
        new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.bd).setMessage(R.string.bc).setPositiveButton(R.string.ba, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo.path, "" + fileInfo.date});
                getItems2().remove(row);
                rebuildList();
                fragment.setNeedRefresh(false);
                fragment.notifyHistoryChanged();
                clearSelection();
                fragment.notifyParentRefresh();
            }
        }).setNegativeButton(R.string.b2, null).show();
    }

    /**
     * Returns true only when the path no longer exists. For extra1Flag entries it sends the direct
     * children of the folder and does not walk into subfolders. If listFiles returns null, nothing
     * is sent but the result is still false. Any other entry is sent as one file.
     */
    public boolean openItem(FileInfo2 fileInfo) {
        File file = new File(fileInfo.path);
        File[] children;
        int length;
        if (!file.exists()) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return true;
        } else if (fileInfo.extra1Flag) {
            children = file.listFiles();
            if (children != null) {
                ArrayList paths = new ArrayList();
                length = children.length;
                int i = 0;
                while (i < length) {
                    paths.add(children[i].getAbsolutePath());
                    i++;
                }
                this.fragment.sendFiles(paths);
            }
            return false;
        } else {
            this.fragment.sendFile(file.getAbsolutePath());
            return false;
        }
    }

    /**
     * rebuildList 修改后可能要重新构建列表
     */

    public void rebuildList() {
        // The empty state is updated both before and after regrouping, so it matches the list at
        // each stage.
        fragment.updateEmptyState();
        List<Object> items = getItems2();
        if (items != null) {
            // DateGroup and GroupHeader rows are collected and removed in place, leaving only the
            // Pair file rows for groupByDate.
            ArrayList<Object> groupRows = new ArrayList<>();
            for (Object row : items) {
                if (!(row instanceof Pair)) {
                    groupRows.add(row);
                }
            }
            items.removeAll(groupRows);
            groupByDate(items);
            fragment.updateEmptyState();
        }
    }

    /**
     * 根据时间分组
     */
    private void groupByDate(List<Object> list) {
        // Builds, per zeroDate with newest first: a DateGroup, a GroupHeader, then its files with
        // the last one keyed -2. For an empty list only a refresh is posted.
        FileInfo2 fileInfo;
        if (list != null && !list.isEmpty()) {
            HashMap dateMap = new HashMap();
            Iterator<Object> rowIterator = list.iterator();
            while (rowIterator.hasNext()) {
                Pair pair = (Pair) rowIterator.next();
                fileInfo = (FileInfo2) pair.second;
                // Files are bucketed by zeroDate, and within a day they keep their order from the
                // list.
                if (dateMap.containsKey(fileInfo.zeroDate)) {
                    ((ArrayList) dateMap.get(fileInfo.zeroDate)).add(fileInfo);
                } else {
                    ArrayList<FileInfo2> newGroup = new ArrayList<>();
                    newGroup.add(fileInfo);
                    dateMap.put(fileInfo.zeroDate, newGroup);
                }
            }
            ArrayList<Map.Entry<Long, ArrayList>> entries = new ArrayList<>();
            for (Object entry : dateMap.entrySet()) {
                entries.add((Map.Entry<Long, ArrayList>) entry);
            }
            // Reversing an ascending comparator of the keys puts the newest day first. For
            // example, keys 100 and 200 come out as 200, then 100.
            Collections.sort(entries, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList>>() {
                public int compare(Map.Entry<Long, ArrayList> entry, Map.Entry<Long, ArrayList> entry2) {
                    if (entry == null) {
                        return -1;
                    }
                    if (entry2 == null) {
                        return 1;
                    }
                    if (entry == entry2) {
                        return 0;
                    }
                    if (entry.getKey().longValue() < entry2.getKey().longValue()) {
                        return -1;
                    }
                    return entry.getKey().longValue() > entry2.getKey().longValue() ? 1 : 0;
                }
            }));
            ArrayList<Object> result = new ArrayList<>();
            for (Map.Entry entry : entries) {
                DateGroup dateGroup = new DateGroup();
                dateGroup.date = ((Long) entry.getKey()).longValue();
                dateGroup.items = (ArrayList) entry.getValue();
                result.add(dateGroup);
                ArrayList<Object> groupItems = new ArrayList<>();
                Iterator dayIterator = ((ArrayList) entry.getValue()).iterator();
                while (dayIterator.hasNext()) {
                    groupItems.add(dayIterator.next());
                }
                // Each bucket is created holding one file, so this check passes for every day.
                if (groupItems.size() > 0) {
                    GroupHeader groupHeader = new GroupHeader();
                    groupHeader.count = groupItems.size();
                    // The first file's zeroDate is the bucket key, so the header carries the same
                    // day as its DateGroup.
                    groupHeader.date = ((FileInfo2) groupItems.get(0)).zeroDate;
                    long totalSize = 0;
                    Iterator sizeIterator = groupItems.iterator();
                    while (sizeIterator.hasNext()) {
                        FileInfo2 groupItem = (FileInfo2) sizeIterator.next();
                        // Sizes are summed as long values. For example, files of 1000 and 2500
                        // bytes give a totalSize of 3500.
                        totalSize += groupItem.size;
                    }
                    groupHeader.totalSize = totalSize;
                    result.add(groupHeader);
                    Iterator rowItemIterator = groupItems.iterator();
                    while (rowItemIterator.hasNext()) {
                        FileInfo2 groupItem = (FileInfo2) rowItemIterator.next();
                        // the last item of a group is marked with -2 for its own view type
                        if (groupItems.indexOf(groupItem) == groupItems.size() - 1) {
                            result.add(Pair.create(-2, groupItem));
                        } else {
                            result.add(Pair.create(1, groupItem));
                        }
                    }
                }
            }
            // The result replaces the adapter's items, in the same row order that getItemViewType
            // expects.
            setItems(result);
        }
        notifyDataSetChanged();
    }
}
