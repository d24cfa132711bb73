/*
 * Shows a mixed list of FolderItem rows and FileItem rows, each with a checkbox backed by the
 * shared TaskManager selection. getItemViewType returns 1 for folders and 0 for files, and
 * onCreateViewHolder inflates the matching layout. A folder can be held whole, or counted as
 * checked when all of its children are held one by one. onCheckedChanged keeps those two forms
 * consistent. After any change it rebinds every row with a payload, so that only the checkboxes
 * refresh.
 */
package com.Game.Share.File.Transfer.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.fragment.BaseFragment;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import app.transfer.FileTypeUtil;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;

public class FolderFileAdapter2<T> extends BaseRecyclerAdapter<T> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Used as the Glide lifecycle owner for audio cover loads.
     */
    private BaseFragment fragment;

    public FolderFileAdapter2(BaseFragment fragment){
        this.fragment=fragment;
    }

    /**
     * Does nothing; rows are filled in bindViewHolderWithPayloads.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        T item = getItem(position);
        if (item instanceof FolderItem) {
            FolderItem folder = (FolderItem) item;
            AppCompatCheckBox checkBox= ((AppCompatCheckBox) holder.findView(R.id.ls));
            //勾选
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setTag(folder);
            checkBox.setChecked(isFolderChecked(folder));
            checkBox.setOnCheckedChangeListener(this);
            // For folder rows this tag is the position Integer, not the checkbox. So onClick's
            // instanceof test fails, and a tap on a folder row does not toggle the box.
            holder.getItemView().setTag(R.id.ls, position);

            // A payload bind only refreshes the checkbox.
            if (payloads != null && !payloads.isEmpty())
                return;

            //标题
            holder.findTextView(R.id.i9).setText(new File(folder.path).getName());
            //文件数
            holder.findTextView(R.id.ct).setText(String.format("(%d)", folder.children.size()));
            //图标
            Glide.with(holder.findImageView(R.id.cu)).clear(holder.findImageView(R.id.cu));
            holder.findImageView(R.id.cu).setImageResource(R.mipmap.ay);

            //箭头
            View arrow = holder.findView(R.id.gd);
            // 0 degrees when expanded, -90 when collapsed.
            arrow.setRotation(folder.expanded ? 0 : -90); //箭头向下

            //着色
            holder.getItemView().setBackgroundColor(folder.expanded ? Color.parseColor("#f4f4f4") : 0);

            //分隔线
            holder.findView(R.id.dv).setVisibility(folder.expanded ? View.INVISIBLE : View.VISIBLE);

        } else {
            // Any item that is not a FolderItem is cast to FileItem; any other type would throw
            // ClassCastException here.
            FileItem fileItem = (FileItem) item;
            AppCompatCheckBox checkBox = ((AppCompatCheckBox) holder.findView(R.id.ls));
            //勾选
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isFileChecked(fileItem));
            checkBox.setTag(fileItem);
            checkBox.setOnCheckedChangeListener(this);
            holder.getItemView().setTag(R.id.ls, checkBox);

            // Same payload rule as for folders: without payloads the thumbnail and text load; with
            // payloads only the checkbox is set.
            if (payloads == null || payloads.isEmpty()) {
                //缩略图
                Glide.with(fragment).load(new AudioCoverModel(fileItem.getPath())).apply(new RequestOptions().placeholder(R.mipmap.b8)).centerCrop().into(holder.findImageView(R.id.cu));
                //文件名
                holder.findTextView(R.id.i9).setText(fileItem.file.getName());
                //歌手，文件大小
                holder.findTextView(R.id.ge).setText(String.format("%s   %s", fileItem.info.artist, SizeFormatter.format(fileItem.file.length())));
            }
        }
    }

    /**
     * A null folder is unchecked, which keeps onCheckedChanged safe when findFolder returns null.
     */
    private boolean isFolderChecked(FolderItem folder) {
        if (folder == null) return false;
        // A folder counts as checked either when TaskManager holds it with type 4, or when every
        // one of its files is already held individually.
        FolderItem heldFolder = TaskManager.getInstance().findFolder(folder.getPath(), 4);
        return (heldFolder != null && heldFolder.getType() == 4) || TaskManager.getInstance().containsAllIds(folder.children);
    }

    /**
     * Checked when the parent folder is held with type 4, or when the file's own path is held.
     */
    private boolean isFileChecked(FileItem fileItem) {
        if (fileItem == null) return false;
        FolderItem folder = TaskManager.getInstance().findFolder(fileItem.file.getParent(), 4);
        return (folder != null && folder.getType() == 4) || TaskManager.getInstance().containsId(fileItem.getPath());
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Matches the 1 that getItemViewType returns for FolderItem; every other item gets the
        // file layout.
        if (viewType == 1) //文件夹
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bw, parent, false));
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.as, parent, false));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.ls);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof FolderItem)
            return 1;
        return 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //复选框点击改变勾选状态
        Object tag = buttonView.getTag();
        if (tag instanceof FileItem) {
            FileItem fileItem = (FileItem) tag;
            //勾选文件
            if (isChecked) {
                TaskManager.getInstance().add(fileItem);
            } else //取消勾选文件
            {
                //若对应的目录实体已被选中，则取消选中打勾的目录实体
                FolderItem folder = TaskManager.getInstance().findFolder(fileItem.file.getParent(), 4);
                // This uses isFolderChecked, so the folder is also broken up when all its children
                // were held one by one. A null folder returns false and skips this block.
                if (isFolderChecked(folder)) {
                    TaskManager.getInstance().remove(folder);
                    TaskManager.getInstance().addAll(folder.children);
                }
                //取消选中文件
                TaskManager.getInstance().removeById(fileItem.getPath());
            }
        } else if (tag instanceof FolderItem) {
            FolderItem folder = (FolderItem) tag;
            //勾选单个目录实体
            if (isChecked) {
                // The children are removed first so that their files are not held twice, once
                // inside the folder and once on their own.
                TaskManager.getInstance().removeAll(folder.children);
                TaskManager.getInstance().add(folder);
            } else //取消勾选目录实体
            {
                // If no folder entry is held, the folder was checked only because every child was
                // held, so those children are removed instead.
                FolderItem heldFolder = TaskManager.getInstance().findFolder(folder.getPath(), 4);
                if (heldFolder != null)
                    TaskManager.getInstance().remove(heldFolder);
                else
                    TaskManager.getInstance().removeAll(folder.children);
            }
        }

        // The payload 123 makes every row take the early-return path and refresh only its
        // checkbox. The whole range is needed because a change to one folder or file can change
        // the checked state of other rows.
        notifyItemRangeChanged(0, getItemCount(), 123);
    }
}
