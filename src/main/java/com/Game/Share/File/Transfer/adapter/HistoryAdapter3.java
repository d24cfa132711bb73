/*
 * Adapter for the transfer record list, with a multi-select mode. The item list is flat. Each date
 * bucket is a DateGroup row, then a GroupHeader row with the count and total size, then one
 * Pair<Integer, FileInfo2> per record, where first is -2 for the bucket's last record and 1
 * otherwise. refreshGroupedList strips the DateGroup and GroupHeader entries and rebuilds them
 * from the remaining Pairs through groupByDate. A long press starts selection mode. After that,
 * taps and checkboxes change selectedItems, and each change is reported to the fragment as a
 * count.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.GroupHeader;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.TransferRecordFragment;
import com.Game.Share.File.Transfer.fragment.SendReceiveFragment;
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
import app.transfer.MimeTypes;
import app.transfer.TransferRecordDao;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;

/**
 * 传输记录适配器
 */
public class HistoryAdapter3 extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Controls whether checkboxes show, whether the more icon is hidden, and whether a row tap
     * toggles its box or opens the file.
     */
    private boolean selectionMode;
    /**
     * Membership is tested with the list's contains, remove and containsAll, so it follows
     * FileInfo2 equality.
     */
    private ArrayList<FileInfo2> selectedItems = new ArrayList<>();
    public TransferRecordFragment fragment;

    public HistoryAdapter3(TransferRecordFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns the live list, not a copy, so a caller can change the adapter's selection.
     */
    public ArrayList<FileInfo2> getSelectedItems() {
        return selectedItems;
    }

    /**
     * A null argument enters selection mode with nothing selected; the fragment still gets the
     * count, here 0.
     */
    public void startSelection(FileInfo2 selected) {
        selectionMode = true;
        if (selected != null) {
            selectedItems.add(selected);
        }
        fragment.notifyParentItemSelected(selectedItems.size());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaves selection mode and reports a count of 0. It does not rebind rows by itself.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedItems.clear();
        fragment.notifyParentItemSelected(selectedItems.size());
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        Object data = getItem(position);

        // A date row gets a title and a group checkbox; it has no file fields, so it returns
        // early.
        if (data instanceof DateGroup)//日期
        {
            DateGroup group = (DateGroup) data;

            //标题
            TextView tvTitle = holder.findTextView(R.id.d8);
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            tvTitle.setText(df.format(new Date(group.date)));

            //复选框
            AppCompatCheckBox select = (AppCompatCheckBox) holder.findView(R.id.ls);
            select.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            select.setOnCheckedChangeListener(null);
            // Checked only when every record in the group is selected. For example, 2 of 3
            // selected leaves the box unchecked.
            select.setChecked(selectedItems.containsAll(group.items));
            select.setTag(data);
            select.setOnCheckedChangeListener(this);

            return;
        }

        if (data instanceof GroupHeader) {
            GroupHeader g = (GroupHeader) data;
            TextView tvTitle = holder.findTextView(R.id.ge);
            // Fills the string resource's arguments with the record count and the formatted total
            // size.
            tvTitle.setText(fragment.getString(R.string.a, g.count, SizeFormatter.format(g.totalSize)));
            return;
        }
        // Any item that is neither a DateGroup nor a GroupHeader is treated as a Pair; other types
        // would throw ClassCastException.
        Object o = getItem(position);
        Pair<Integer, FileInfo2> element = (Pair<Integer, FileInfo2>) o;
        FileInfo2 item = element.second;
        //缩略图
        Glide.with(fragment).load(new AudioCoverModel(item.path)).apply(new RequestOptions().placeholder(R.mipmap.b8)).centerCrop().into(holder.findImageView(R.id.cu));
        //文件名
        TextView title = holder.findTextView(R.id.oi);
        title.setText(item.name);
        //文件大小
        TextView size = holder.findTextView(R.id.mi);
        size.setText(SizeFormatter.format(item.size));
        //更多菜单
        ImageView more = holder.findImageView(R.id.i4);
        more.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        // Only records with state 2 get the menu icon that acts. For other states the click
        // listener is cleared.
        more.setImageResource(item.state == 2 ? R.drawable.co : R.drawable.ce);
        // The listener keeps the Pair o, which showItemMenu and the delete paths later use to
        // remove this exact entry.
        more.setOnClickListener(item.state == 2 ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Click_History", "HistoryClick_More");
                showItemMenu(o, v);
            }
        } : null);

        //勾选
        AppCompatCheckBox select = (AppCompatCheckBox) holder.findView(R.id.ls);
        select.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The listener is detached so that restoring the state doesn't add to or remove from
        // selectedItems.
        select.setOnCheckedChangeListener(null);
        select.setChecked(selectedItems.contains(item));
        select.setTag(item);
        select.setOnCheckedChangeListener(this);

        //长按启动选择模式
        holder.getItemView().setTag(item);
        holder.getItemView().setTag(R.id.ls, select);
        holder.getItemView().setOnLongClickListener(this);

        //点击打开文件/勾选/取消勾选
        holder.getItemView().setOnClickListener(this);
        // Rows whose state is not 2 ignore taps and long presses, so selection mode can only start
        // from a state 2 record.
        holder.getItemView().setClickable(item.state == 2);
        holder.getItemView().setLongClickable(item.state == 2);
    }

    public void showItemMenu(final Object o, View anchor) {
        Pair<Integer, FileInfo2> element = (Pair<Integer, FileInfo2>) o;
        final FileInfo2 item = element.second;
        PopupMenu menu = new PopupMenu(fragment.getActivity(), anchor);
        menu.getMenuInflater().inflate(R.menu.d, menu.getMenu());
        // Menu item R.id.m9 is hidden for directories and in send mode.
        MenuItem openfolder = menu.getMenu().findItem(R.id.m9);

        //发送模式下不可打开所在文件夹
        Fragment fm = fragment.getParentFragment();
        // True only when the parent fragment is a SendReceiveFragment that reports send mode.
        boolean b = false;
        if (fm instanceof SendReceiveFragment) b = (((SendReceiveFragment) fm).isSendMode());

        //目录不可打开所在文件夹
        if (openfolder != null && new File(item.path).isDirectory()) openfolder.setVisible(false);
        if (b) openfolder.setVisible(false);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.im) {
                    // openFile returns false when it opened the file, so this returns true on
                    // success and false when the file is missing.
                    return !openFile(item);
                } else if (menuItem.getItemId() == R.id.dd) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setTitle(R.string.cd)
                            .setMessage(R.string.cb)
                            .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //删除文件
                                    if (SizeFormatter.deleteFile(new File(element.second.path))) {
                                        MediaScannerConnection.scanFile(App.getContext(), new String[]{element.second.path}, null, null);
                                        //删除记录
                                        TransferRecordDao dao = new TransferRecordDao();
                                        // A record is matched by both its path and its date, with
                                        // the date passed as a decimal string.
                                        dao.deleteByClause("_path=? and _date=?", new String[]{item.path, "" + item.date});

                                        //删除适配器条目
                                        getItems2().remove(o);
                                        refreshGroupedList();
                                        fragment.setRefreshOnResume(false);
                                        fragment.notifyActivityUpdate();
                                    }
                                }
                            }).setNegativeButton(R.string.b2, null)
                            .show();
                    return true;
                } else if (menuItem.getItemId() == R.id.m9) {
                    File file = new File(element.second.path);
                    // A missing file shows a toast, and the menu click returns false.
                    if (!file.exists()) {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(file.getAbsolutePath());
                        FileOpener.openContainingFolder(fragment.getActivity(), paths, MimeTypes.getMimeType(file.getAbsolutePath()));
                        return true;
                    }
                } else if (menuItem.getItemId() == R.id.ca) {
                    // Unlike R.id.dd, this path removes only the record and leaves the file on
                    // disk.
                    confirmDelete(item, o);
                    return true;
                }
                return true;
            }
        });

        menu.show();
    }

    /**
     * Deletes the database record and the list entry for itemid, leaves the file, then ends
     * selection mode and asks the parent to refresh.
     */
    public void confirmDelete(final FileInfo2 item, final Object itemid) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.bd)
                .setMessage(R.string.bc)
                .setPositiveButton(R.string.ba, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //删除记录
                        TransferRecordDao dao = new TransferRecordDao();
                        dao.deleteByClause("_path=? and _date=?", new String[]{item.path, "" + item.date});
                        //删除适配器条目
                        Object o = itemid;
                        getItems2().remove(o);
                        refreshGroupedList();

                        fragment.setRefreshOnResume(false);
                        fragment.notifyActivityUpdate();
                        clearSelection();
                        fragment.notifyParentRefresh();

                    }
                })
                .setNegativeButton(R.string.b2, null)
                .show();
    }

    /**
     * The return value is inverted: true means the file was missing and a toast was shown, false
     * means the opener was called.
     */
    public boolean openFile(FileInfo2 item) {
        if (!new File(item.path).exists()) {
            //文件不存在
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            //打开文件
            FileOpener.openFile(fragment.getActivity(), new File(item.path));
            return false;
        }
    }

    /**
     * updateEmptyState runs before and after the rebuild. If getItems2 returns null, nothing is
     * rebuilt and no notify happens.
     */
    public void refreshGroupedList() {

        fragment.updateEmptyState();
        List<Object> obj = getItems2();
        if (obj != null) {
            List<Object> rev = new ArrayList<>();
            for (Object o : obj) {
                // DateGroup and GroupHeader entries are collected for removal; only Pair entries
                // survive into groupByDate.
                if (!(o instanceof Pair)) {
                    rev.add(o);
                }
            }
            obj.removeAll(rev);
            groupByDate(obj);
            fragment.updateEmptyState();
        }
    }

    /**
     * Rebuilds the list from Pairs only. On an empty list setItems is skipped and only
     * notifyDataSetChanged runs.
     */
    private void groupByDate(List<Object> objs) {
        if (objs != null && !objs.isEmpty()) {
            List<Pair<Integer, FileInfo2>> srcs = new ArrayList<>();
            for (Object o : objs) {
                // Every entry must be a Pair by now, since refreshGroupedList removed everything
                // else.
                srcs.add((Pair<Integer, FileInfo2>) o);
            }
            // Buckets the records by zeroDate. The order within a bucket follows the current item
            // order.
            HashMap<Long, ArrayList<FileInfo2>> map = new HashMap<>();
            for (Pair<Integer, FileInfo2> element : srcs) {
                FileInfo2 value = element.second;
                if (map.containsKey(value.zeroDate)) {
                    map.get(value.zeroDate).add(value);
                } else {
                    ArrayList<FileInfo2> list = new ArrayList<>();
                    list.add(value);
                    map.put(value.zeroDate, list);
                }
            }

            // reverseOrder turns the ascending key comparator into newest-first. For example, keys
            // 100, 300, 200 come out as 300, 200, 100.
            ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>> arrayList = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<FileInfo2>> entry : map.entrySet()) {
                arrayList.add(entry);
            }
            Collections.sort(arrayList, Collections.<Map.Entry<Long, ArrayList<FileInfo2>>>reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
                @Override
                public int compare(Map.Entry<Long, ArrayList<FileInfo2>> lhs, Map.Entry<Long, ArrayList<FileInfo2>> rhs) {
                    if (lhs == null)
                        return -1;
                    if (rhs == null)
                        return 1;
                    if (lhs == rhs)
                        return 0;

                    if (lhs.getKey() < rhs.getKey())
                        return -1;
                    else if (lhs.getKey() <= rhs.getKey())
                        return 0;
                    else
                        return 1;
                }
            }));

            // Each bucket becomes DateGroup, GroupHeader, then its Pairs. For example, records a,
            // b, c give DateGroup, GroupHeader with count 3, (1,a), (1,b), (-2,c).
            ArrayList<Object> fileinfos2 = new ArrayList<>();
            for (Map.Entry<Long, ArrayList<FileInfo2>> entry : arrayList) {
                DateGroup group = new DateGroup();
                group.date = entry.getKey();
                group.items = entry.getValue();
                fileinfos2.add(group);

                List<FileInfo2> infos = new ArrayList<>();
                for (FileInfo2 v : entry.getValue()) {
                    infos.add(v);
                }
                if (infos.size() > 0) {
                    GroupHeader h = new GroupHeader();
                    h.count = infos.size();
                    // This equals the bucket key, since every record in a bucket shares its
                    // zeroDate.
                    h.date = infos.get(0).zeroDate;
                    long size = 0;
                    for (FileInfo2 i : infos)
                        size += i.size;
                    h.totalSize = size;
                    fileinfos2.add(h);
                    for (FileInfo2 i : infos) {
                        // The last record is marked -2, which getItemViewType maps to view type 3;
                        // the others get 1 and fall through to type 4.
                        if (infos.indexOf(i) == infos.size() - 1) {
                            fileinfos2.add(Pair.create(-2, i));
                        } else {
                            fileinfos2.add(Pair.create(1, i));
                        }
                    }
                }

            }
            setItems(fileinfos2);
        }
        notifyDataSetChanged();
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is GroupHeader, 2 is DateGroup, 3 is a bucket's last record, and any other value
        // is another record.
        if (viewType == 0) //标题
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.d1, parent, false);
            return new CommonViewHolder(view);
        }
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fi, parent, false);
            return new CommonViewHolder(view);
        }
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.da, parent, false);
            return new CommonViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.d9, parent, false);
        return new CommonViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItem(position);
        if (o instanceof GroupHeader)
            return 0;
        else {
            if (o instanceof DateGroup) {
                return 2;
            }
            // Any entry that is not a header is cast as a Pair; first is -2 only for the last
            // record of a bucket.
            Pair<Integer, FileInfo2> pair = (Pair<Integer, FileInfo2>) o;
            if (pair.first == -2) return 3;
        }
        return 4;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //复选框点击改变勾选状态
        Object tag = buttonView.getTag();
        // removeAll before addAll keeps a group's records from being added twice when checking a
        // group that was already partly selected.
        if (tag instanceof DateGroup) {
            DateGroup grp = (DateGroup) tag;
            selectedItems.removeAll(grp.items);
            notifyDataSetChanged();
            if (isChecked) {
                selectedItems.addAll(grp.items);
            }
            notifyDataSetChanged();
            fragment.notifyParentItemSelected(selectedItems.size());
            return;
        }

        // Any tag that is not a DateGroup is cast to FileInfo2, as set on record rows in
        // bindViewHolder.
        FileInfo2 item = (FileInfo2) tag;
        if (isChecked) {
            selectedItems.add(item);
        } else {
            // remove drops only the first equal entry, so a record added twice would stay
            // selected.
            selectedItems.remove(item);
        }
        notifyDataSetChanged();
        fragment.notifyParentItemSelected(selectedItems.size());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (selectionMode)//多选模式，点击条目勾选
        {
            Object obj = v.getTag(R.id.ls);
            if (obj instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) obj).toggle();
            }
        } else //普通模式点击条目打开文件
        {
            // In normal mode the plain tag is the FileInfo2 set in bindViewHolder.
            Object obj = v.getTag();
            if (obj instanceof FileInfo2) {
                FileInfo2 item = (FileInfo2) obj;
                // Records with state 1 are not opened on a tap.
                if (item.state != 1)
                    openFile(item);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false while in selection mode leaves the long press unconsumed and starts
        // nothing.
        if (selectionMode) return false;
        fragment.notifyParentChanged();
        // The pressed record becomes the first selected item, and the rebind shows every checkbox.
        startSelection((FileInfo2) v.getTag());
        notifyDataSetChanged();
        return true;
    }
}
