/*
 * Binds a mixed list of folder rows and file rows, each with a checkbox whose state is read from
 * and written to TaskManager rather than kept in the adapter. A folder shows as checked when
 * TaskManager holds a type-3 folder record for it or holds every child file. A file shows as
 * checked when it is held itself or its parent folder has that record. Any checkbox change updates
 * TaskManager and then rebinds every row with a payload, so only check states refresh and a folder
 * change shows on its files and the reverse.
 */
package com.Game.Share.File.Transfer.adapter;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.fragment.BaseFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import app.transfer.SizeFormatter;
import app.transfer.TaskManager;

/**
 * Binding casts any item that is not a FolderItem to FileItem.
 */
public class FolderFileAdapter<T> extends BaseRecyclerAdapter<T> implements CompoundButton.OnCheckedChangeListener {

    private BaseFragment fragment;

    public FolderFileAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

//根据itemtype绑定holder
@Override
public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
    T item = getItem(position);
    if (item instanceof FolderItem) {//文件夹item
        FolderItem folderItem = (FolderItem) item;

        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        // Detached so that restoring the state from TaskManager does not run onCheckedChanged.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isFolderChecked(folderItem));
        checkBox.setTag(folderItem);
        checkBox.setOnCheckedChangeListener(this);
        // The row is tagged with its position under R.id.ls, not with the checkbox, and onClick
        // reads only the R.id.c4 tag, so a tap on a folder row does not toggle its box here.
        holder.getItemView().setTag(R.id.ls, position);

        // Payload rebinds come from onCheckedChanged and need only the checkbox set above.
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }
        holder.findTextView(R.id.i9).setText(new File(folderItem.path).getName());
        // Shows the child count; for example, a folder with 12 children reads (12).
        holder.findTextView(R.id.ct).setText(String.format("(%d)", folderItem.children.size()));
        Glide.with(holder.findImageView(R.id.cu)).clear(holder.findImageView(R.id.cu));
        holder.findImageView(R.id.cu).setImageResource(R.mipmap.ay);
        // Expanded folders get an unrotated arrow, a light grey background and a hidden dv view;
        // collapsed ones get the arrow turned -90 degrees, no background colour and dv visible.
        holder.findView(R.id.gd).setRotation(folderItem.expanded ? 0 : -90);//展开时旋转箭头
        holder.getItemView().setBackgroundColor(folderItem.expanded ? Color.parseColor("#f4f4f4") : 0);
        holder.findView(R.id.dv).setVisibility(folderItem.expanded ? View.INVISIBLE : View.VISIBLE);
//文件item
    } else {
        FileItem fileItem = (FileItem) item;

        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.c4);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isFileChecked(fileItem));
        checkBox.setTag(fileItem);
        checkBox.setOnCheckedChangeListener(this);
        // Lets onClick toggle this checkbox from a tap anywhere on the file row.
        holder.getItemView().setTag(R.id.c4, checkBox);


        if (payloads != null && !payloads.isEmpty()) {
            return;
        }

        Glide.with(fragment)
                .load(Uri.fromFile(fileItem.file))
                .apply(new RequestOptions().placeholder(R.mipmap.bd))
                .centerCrop()
                .into(holder.findImageView(R.id.cu));

        holder.findTextView(R.id.oi).setText(fileItem.file.getName());//文件名
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(fileItem.file.length()));//文件大小
        // The third text is the media duration from the item's info, formatted by SizeFormatter.
        holder.findTextView(R.id.dy).setText(SizeFormatter.formatDuration(fileItem.info.duration));
    }
}

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    //判断文件夹的勾选状态
    private boolean isFolderChecked(FolderItem folderItem) {
        if (folderItem == null) {
            return false;
        }
        // Looks up a folder record by this folder's id; its type is checked again below.
        FolderItem item = TaskManager.getInstance().findFolder(folderItem.getId(), 3);

        // Example: if children a and b were each checked one by one, there is no folder record,
        // but the folder still shows checked because both ids are held.
        return (item != null && item.getType() == 3) || TaskManager.getInstance().containsAllIds(folderItem.children);

    }

    /**
     * A file shows as checked if its parent folder is held with type 3, even when the file itself
     * is not in TaskManager's checked set.
     */
    private boolean isFileChecked(FileItem item) {
        if (item == null) {
            return false;
        }
        // The file's parent directory path is used as the folder id for the lookup.
        FolderItem folder = TaskManager.getInstance().findFolder(item.file.getParent(), 3);

        return (folder != null && folder.getType() == 3) || TaskManager.getInstance().containsId(item.getId());
    }

//初始化holder对象
@Override
public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // View type 1 comes from getItemViewType for FolderItem rows; every other row uses the file
    // layout.
    if (viewType == 1) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bw, parent, false));
    }
    return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fp, parent, false));
}

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.c4);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

//根据数据适配
@Override
public int getItemViewType(int position) {
    return getItem(position) instanceof FolderItem ? 1 : 0;
}

//选中/反选，对数据的处理
@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    Object tag = buttonView.getTag();
    if (tag instanceof FileItem) {
        FileItem fileItem = (FileItem) tag;
        if (isChecked) {
            TaskManager.getInstance().add(fileItem);
        } else {
            // If the parent folder is held with type 3, unchecking one file removes the folder
            // record and every item in it, and then this file.
            FolderItem folderItem = TaskManager.getInstance().findFolder(fileItem.file.getParent(), 3);
//取消勾选
            if (folderItem != null && folderItem.getType() == 3) {
                TaskManager.getInstance().removeFolder(folderItem);
                TaskManager.getInstance().removeAll(folderItem.children);
            }
            // Runs in both cases, so the file's own entry is removed as well.
            TaskManager.getInstance().removeById(fileItem.getId());
        }
    } else if (tag instanceof FolderItem) {
        FolderItem folderItem = (FolderItem) tag;
        if (isChecked) {
            // Checking a folder drops its individual files first, then adds the folder record, so
            // the selection holds the folder once (as FolderFileAdapter2 does).
            TaskManager.getInstance().removeAll(folderItem.children);
            TaskManager.getInstance().add(folderItem);
        } else {
            // When a folder record is found, only that record is removed and the children are left
            // as they are.
            FolderItem item = TaskManager.getInstance().findFolder(folderItem.getId(), 3);
            if (item != null) {
                TaskManager.getInstance().removeFolder(item);
            } else {
                // Shown checked only through all its files being held, so those are removed.
                TaskManager.getInstance().removeAll(folderItem.children);
            }
        }
    }

    // Payload 123 is non-empty, so every row takes the checkbox-only path when bound. The whole
    // range is rebound because a folder change alters its file rows, and a file change can alter
    // its folder row.
    notifyItemRangeChanged(0, getItemCount(), 123);

}
}
