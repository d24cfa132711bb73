/*
 * Shows transfer history grouped by day, newest day first: for each day a date row, a summary row
 * with file count and total size, then one row per file. The list holds DateGroup, GroupHeader and
 * Pair<Integer, FileInfo2> rows, and refreshItems rebuilds the group rows from the file pairs left
 * after a removal. A long press on a state-2 row enters select mode. In select mode, row taps and
 * date-row checkboxes edit the selected list and report its size to the fragment. Outside select
 * mode, a tap opens the file, and the more icon offers a menu to open or share the file, delete
 * it, or delete only its record.
 */
package com.Game.Share.File.Transfer.adapter;

import android.content.DialogInterface;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.GroupHeader;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.fragment.HistoryFileFragment2;
import com.Game.Share.File.Transfer.fragment.HistoryVideoFragment;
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
import app.transfer.MimeTypes;
import app.transfer.SizeFormatter;
import app.transfer.TransferRecordDao;

//历史记录
public class HistoryAdapter extends BaseRecyclerAdapter<Object> implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
//选中的文件
    private ArrayList<FileInfo2> selected = new ArrayList<>();
    /**
     * Set by select and cleared only by clearSelection; while true, checkboxes show, the more icon
     * hides and row taps toggle selection instead of opening.
     */
    private boolean selectMode;
    public HistoryFileFragment2 fragment;

    public HistoryAdapter(HistoryFileFragment2 fragment) {
        this.fragment = fragment;
    }

    public ArrayList<FileInfo2> getSelected() {
        return selected;
    }

    //长按进入多选模式
    public void select(FileInfo2 transferEntity) {
        // A null entity still turns on select mode and adds nothing to the list.
        selectMode = true;
        if (transferEntity !=null) {
            selected.add(transferEntity);
        }
        // The fragment is given the new count after every change to selected.
        fragment.notifySelectionChanged(selected.size());
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void clearSelection() {
        selectMode = false;
        selected.clear();
        fragment.notifySelectionChanged(selected.size());
    }

//绑定数据
@Override
public void bindViewHolder(CommonViewHolder holder, int position) {
    Object item = getItem(position);
    if (item instanceof DateGroup) {//时间
        DateGroup dateGroup = (DateGroup) item;
        // DateGroup.date is a millisecond value shown as a medium date in the default locale.
        holder.findTextView(R.id.d8).setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(dateGroup.date)));

        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(null);
        // The day checkbox shows checked only when every file of that day is in selected.
        checkBox.setChecked(selected.containsAll(dateGroup.items));
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);

    }else if (item instanceof GroupHeader) {//同一日期的文件统计
        GroupHeader groupHeader = (GroupHeader) item;
        // R.string.a is filled with the file count and the formatted total size.
        holder.findTextView(R.id.ge).setText(fragment.getString(R.string.a, groupHeader.count, SizeFormatter.format(groupHeader.totalSize)));//共x个文件/总占用空间

    } else {//后渲染的所有具体文件
        Pair<Integer,FileInfo2> pair = (Pair<Integer, FileInfo2>) item;
        FileInfo2 file = pair.second;
        FileInfo2 transferEntity = pair.second;

        //具体文件的缩略图
        ImageView imageView = holder.findImageView(R.id.cu);
        //具体文件的对象
        File fileObj = new File(file.path);

        //文件缩略图
        if (FileTypeUtil.isImage(file.path) && fragment.isFragmentActive()) {
            // Thumbnails load only for image paths while the fragment reports itself active;
            // otherwise the else branch clears any pending Glide load, so a recycled view drops an
            // old image, and then sets the fixed icon.
            Glide.with(fragment)
                    .load(Uri.fromFile(fileObj))
                    .apply(new RequestOptions().placeholder(R.mipmap.am))
                    .centerCrop()
                    .into(imageView);
        } else {
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.mipmap.ap);
        }
        //文件名/文件尺寸大小
        holder.findTextView(R.id.oi).setText(file.name);
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(file.size));

        ImageView morePopup = holder.findImageView(R.id.i4);
        morePopup.setVisibility(selectMode ? View.GONE : View.VISIBLE);

        // Only state 2 rows get the popup listener, clickability and long-press. Other states show
        // the other icon and have no popup listener.
        morePopup.setImageResource(file.state == 2 ? R.drawable.co : R.drawable.ce);
        morePopup.setOnClickListener(file.state == 2 ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {//点击弹窗
                Analytics.logEvent("Click_History", "HistoryClick_More");
                showPopupMenu(item, v);
            }
        } : null);

        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selected.contains(transferEntity));
        checkBox.setTag(transferEntity);
        checkBox.setOnCheckedChangeListener(this);

        // The row carries its FileInfo2 as its plain tag for onClick and onLongClick, and the
        // checkbox under R.id.ls for toggling in select mode.
        holder.getItemView().setTag(transferEntity);
        holder.getItemView().setTag(R.id.ls, checkBox);
        holder.getItemView().setOnLongClickListener(this);
        holder.getItemView().setOnClickListener(this);
        // Set after setOnClickListener, which makes the view clickable, so rows not in state 2 end
        // up neither clickable nor long-clickable.
        holder.getItemView().setClickable(file.state == 2);
        holder.getItemView().setLongClickable(file.state == 2);
    }

}

//点开文件item后的弹窗
public void showPopupMenu(Object item, View v) {
    Pair<Integer, FileInfo2> pair = (Pair<Integer, FileInfo2>) item;
    FileInfo2 fileInfo = pair.second;

    PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), v);
    popupMenu.getMenuInflater().inflate(R.menu.d, popupMenu.getMenu());

    MenuItem shareItem = popupMenu.getMenu().findItem(R.id.m9);
    Fragment parentFragment;
    parentFragment = fragment.getParentFragment();

    boolean singleSelected;
    // Single selection is read only when the parent fragment is a HistoryVideoFragment; otherwise
    // it is false.
    singleSelected = parentFragment instanceof HistoryVideoFragment ? ((HistoryVideoFragment) parentFragment).isSingleSelected() : false;
    // Share is hidden for a directory path or when single selection is on.
    if (shareItem != null && new File(fileInfo.path).isDirectory() || singleSelected) {
        shareItem.setVisible(false);
    }

//点击弹窗选项后
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem clickedItem) {
            //删除已接受文件
            if (clickedItem.getItemId() == R.id.dd) {

                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.cd)
                        .setMessage(R.string.cb)
                        .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The record and row are removed only if the file delete succeeds;
                                // scanning the path lets the media store drop the deleted file.
                                if (SizeFormatter.deleteFile(new File(pair.second.path))) {//删除文件
                                    MediaScannerConnection.scanFile(App.getContext(), new String[]{pair.second.path}, null, null);
                                    // Records are matched by path and date, with the date passed
                                    // as its decimal string.
                                    new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo.path, fileInfo.date + ""});
                                    getItems2().remove(item);//从文件列表中删除
                                    refreshItems();
                                    fragment.setAutoRefresh(false);
                                    fragment.requestHostRefresh();
                                }
                            }
                        })
                        .setNegativeButton(R.string.b2, null)
                        .show();
            }
            //打开文件
            else if (clickedItem.getItemId() == R.id.im) {
                // openFile returns true only when the file is missing, so the click is reported
                // unhandled in that case and handled after opening.
                return !openFile(fileInfo);
            }
            //分享
            else if (clickedItem.getItemId() == R.id.m9) {
                File file = new File(pair.second.path);
                if (file.exists()) {//判断文件路径是否存在
                    ArrayList<String> files = new ArrayList<>();
                    files.add(file.getAbsolutePath());
                    //跳转SHARE,传递文件list
                    FileOpener.shareFiles(fragment.getActivity(), files, MimeTypes.getMimeType(file.getAbsolutePath()));
                } else {
                    Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
                    // A missing file gets a toast and the click is reported unhandled.
                    return false;
                }
            }
            //From the history file list, delete the record of the file.
            //从文件列表删除某文件的记录
            else if (clickedItem.getItemId() == R.id.ca) {
                // Removes only the history record after confirmation; the file stays on disk.
                confirmDelete(fileInfo, item);
            }
            return true;
        }
    });
    popupMenu.show();
}

//删除文件记录操作
public void confirmDelete(FileInfo2 transferEntity, Object item) {
    new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.bd)
            .setMessage(R.string.bc)
            .setPositiveButton(R.string.ba, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the file delete in the popup, this leaves the file alone, and it also
                    // leaves select mode and refreshes the parent.
                    new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{transferEntity.path, transferEntity.date + ""});
                    getItems2().remove(item);
                    refreshItems();
                    fragment.setAutoRefresh(false);
                    fragment.requestHostRefresh();
                    clearSelection();
                    fragment.refreshParent();
                }
            })
            .setNegativeButton(R.string.b2, null)
            .show();

}

//跳转文件展示页面
public boolean openFile(FileInfo2 fileInfo) {
    // Returns true when the file does not exist and a toast was shown, and false after passing the
    // file to FileOpener.
    File file = new File(fileInfo.path);
    if (file.exists()) {
        FileOpener.openFile(fragment.getActivity(), file);

    } else {
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.cy), Toast.LENGTH_SHORT).show();
        return true;
    }
    return false;

}

    /**
     * Drops every DateGroup and GroupHeader row, then regroups the file pairs left in the list;
     * the fragment's empty state is updated before and after regrouping.
     */
    public void refreshItems() {
        fragment.updateEmptyState();
        List<Object> items = getItems2();
        if (items != null) {
            List<Object> groupRows = new ArrayList<>();
            for (Object item : items) {
                if (!(item instanceof Pair)) {
                    groupRows.add(item);
                }
            }
            // Group rows are collected first and removed after the loop, so the list is not
            // changed while it is being iterated.
            items.removeAll(groupRows);
            groupByDate(items);
            fragment.updateEmptyState();
        }
    }

//分类显示
private void groupByDate(List<Object> files) {
    // With no files nothing is regrouped and setItems is not called; the adapter is still notified
    // below.
    if (files != null && !files.isEmpty()) {
        HashMap<Long, ArrayList<FileInfo2>> dateMap = new HashMap<>();
        for (Pair<Integer, FileInfo2> pair : (List<Pair<Integer, FileInfo2>>) (List) files) {
            FileInfo2 file = pair.second;
            // Files with equal zeroDate share one bucket.
            if (dateMap.containsKey(file.zeroDate)) {
                dateMap.get(file.zeroDate).add(file);
            } else {
                ArrayList<FileInfo2> dayFiles = new ArrayList<>();
                dayFiles.add(file);
                dateMap.put(file.zeroDate, dayFiles);
            }
        }

        ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>> entries = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : dateMap.entrySet()) {
            entries.add(entry);
        }

        //按日期降序排列
        Collections.sort(entries, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
            // Orders keys ascending, and reverseOrder flips it, so for keys 100 and 200 the 200
            // group comes first.
            public int compare(Map.Entry<Long, ArrayList<FileInfo2>> e1, Map.Entry<Long, ArrayList<FileInfo2>> e2) {
                if (e1 == null) {
                    return -1;
                }
                if (e2 == null) {
                    return 1;
                }
                if (e1 == e2) {
                    return 0;
                }
                if (e1.getKey() < e2.getKey()) {
                    return -1;
                }
                return e1.getKey() <= e2.getKey() ? 0 : 1;
            }
        }));

        // Example: a day with files a, b and c of sizes 1, 2 and 3 gives rows DateGroup,
        // GroupHeader(count 3, totalSize 6), Pair(1, a), Pair(1, b), Pair(-2, c).
        ArrayList<Object> rows = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : entries) {
            DateGroup dateGroup = new DateGroup();
            dateGroup.date = entry.getKey();
            dateGroup.items = entry.getValue();
            rows.add(dateGroup);

            ArrayList<FileInfo2> fileItems = new ArrayList<>();
            for (FileInfo2 file : entry.getValue()) {
                fileItems.add(file);
            }

            if (fileItems.size() > 0) {
                GroupHeader groupHeader = new GroupHeader();
                groupHeader.count = fileItems.size();
                groupHeader.date = fileItems.get(0).zeroDate;
                long totalSize = 0;
                for (FileInfo2 file : fileItems) {
                    totalSize += file.size;
                }
                groupHeader.totalSize = totalSize;
                rows.add(groupHeader);

                for (FileInfo2 fileEntity : fileItems) {
                    // The last file of each day is tagged -2, so getItemViewType gives it view
                    // type 3 and its own layout.
                    if (fileItems.indexOf(fileEntity) == fileItems.size() - 1) {
                        rows.add(Pair.create(-2, fileEntity));
                    } else {
                        rows.add(Pair.create(1, fileEntity));
                    }
                }
            }
        }
        setItems(rows);
    }

    // Runs even when files is empty, so the view matches the list as it stands.
    notifyDataSetChanged();

}

//初始化历史记录item UI
@Override
public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // View types come from getItemViewType: 0 is the summary row, 2 the date row, 3 the last file
    // of a day, and anything else the other file rows.
    if (viewType == 0) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.d1, parent, false));
    } else if (viewType == 2) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fi, parent, false));
    } else if (viewType == 3) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.da, parent, false));
    } else {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.d9, parent, false));

    }
}

@Override
public int getItemViewType(int position) {
    Object item = getItem(position);
    if (item instanceof GroupHeader) {//文件统计 item类型 0
        return 0;
    } else if (item instanceof DateGroup) {//日期 item类型 2
        return 2;
    } else {
        // Anything that is not a group row is taken to be a file pair.
        Pair<Integer, FileInfo2> pair = (Pair<Integer, FileInfo2>) item;
        return pair.first == -2 ? 3 : 4;//-2 表示组内最后一个文件 item类型 3；其他文件 item类型 4
    }
}

//点击历史记录item的处理
@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Object tag = buttonView.getTag();
    if (tag instanceof DateGroup) {
        DateGroup dateGroup = (DateGroup) tag;

        // Removing the day's files first keeps a re-check from adding duplicates to selected,
        // since it is a list and allows them.
        selected.removeAll(dateGroup.items);
        notifyDataSetChanged();
        
        if (isChecked) {
            selected.addAll(dateGroup.items);
        }
        // Rebinding updates each file row's checkbox to the day's new state; bind detaches the
        // listener before setChecked, so this does not call back here.
        notifyDataSetChanged();
        fragment.notifySelectionChanged(selected.size());

    } else {
        FileInfo2 transferEntity = (FileInfo2) tag;
        if (isChecked) {
            selected.add(transferEntity);
        } else {
            selected.remove(transferEntity);
        }
        // All rows rebind, so the day checkbox follows whether all of that day's files are now
        // selected.
        notifyDataSetChanged();
        fragment.notifySelectionChanged(selected.size());
    }

}

//点击item：多选模式下勾选，否则打开文件
@Override
public void onClick(View v) {
    super.onClick(v);
    if (isSelectMode()) {
        // Taps in select mode toggle the checkbox stored under R.id.ls, which calls
        // onCheckedChanged.
        Object tag = v.getTag(R.id.ls);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    } else {
        Object tag = v.getTag();
        if (tag instanceof FileInfo2) {
            FileInfo2 fileInfo = (FileInfo2) tag;
            // State 1 files are never opened from a row click.
            if (fileInfo.state != 1) {
                openFile(fileInfo);
            }
        }

    }
}

//长按多选模式
@Override
public boolean onLongClick(View v) {
    // Returning false in select mode leaves the long press unhandled here.
    if (isSelectMode()) {
        return false;
    }
    // The parent is notified first, then this row's FileInfo2 tag is added to selected, and all
    // rows rebind to show checkboxes.
    fragment.notifyParentAction();
    select((FileInfo2) v.getTag());
    notifyDataSetChanged();
    return true;
}
}
