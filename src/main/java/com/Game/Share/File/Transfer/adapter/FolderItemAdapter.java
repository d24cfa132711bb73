/*
 * Shows a list that mixes folder header rows with file rows, each with a checkbox tied to the
 * TaskManager selection. getItemViewType returns 1 for a FolderItem and 0 otherwise, which picks
 * the d4 or d5 layout. A folder counts as checked when TaskManager has a type-5 folder record for
 * its path or holds every child id. A file counts as checked when its own id is held or its parent
 * has a type-5 record. Any checkbox change updates TaskManager and then rebinds every row with a
 * payload.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import app.transfer.TaskManager;

public class FolderItemAdapter<T> extends BaseRecyclerAdapter<T> implements CompoundButton.OnCheckedChangeListener {
    private BaseFragment fragment;
    public FolderItemAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        T item = getItem(position);
        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isFolderChecked(folderItem));
            checkBox.setTag(folderItem);
            checkBox.setOnCheckedChangeListener(this);
            // Folder rows store their position under ls, not the checkbox. onClick therefore only
            // toggles on file rows.
            holder.getItemView().setTag(R.id.ls, position);
            // Text, icon and expansion visuals are set only on full binds. Payload binds leave
            // them and refresh just the checkbox.
            if (payloads == null || payloads.isEmpty()) {
                holder.findTextView(R.id.i9).setText(new File(folderItem.path).getName());
                // Shows the child count, so a folder with 3 children reads (3).
                holder.findTextView(R.id.ct).setText(String.format("(%d)", folderItem.children.size()));
                // Any image request left on a recycled row is cleared before the fixed folder icon
                // is set.
                Glide.with(holder.findImageView(R.id.cu)).clear(holder.findImageView(R.id.cu));
                holder.findImageView(R.id.cu).setImageResource(R.mipmap.ay);
                // An expanded folder shows gd unrotated, uses a #f4f4f4 background and hides dv. A
                // collapsed one rotates gd by -90 degrees, uses a transparent background and shows
                // dv.
                holder.findView(R.id.gd).setRotation(folderItem.expanded ? 0 : -90);
                holder.getItemView().setBackgroundColor(folderItem.expanded ? Color.parseColor("#f4f4f4") : Color.TRANSPARENT);
                holder.findView(R.id.dv).setVisibility(folderItem.expanded ? View.GONE : View.VISIBLE);
            }
        } else {
            FileItem fileItem = (FileItem) item;
            AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isFileChecked(fileItem));
            checkBox.setTag(fileItem);
            checkBox.setOnCheckedChangeListener(this);
            holder.getItemView().setTag(R.id.ls, checkBox);
            if (payloads == null || payloads.isEmpty()) {
                Glide.with(fragment)
                        .load(fileItem.getPath())
                        .apply(new RequestOptions().centerCrop().placeholder(R.drawable.e6))
                        .centerCrop()
                        .into(holder.findImageView(R.id.cu));
            }
        }
    }

    private boolean isFolderChecked(FolderItem folderItem) {
        if (folderItem == null) {
            return false;
        }
        FolderItem selectedFolder = TaskManager.getInstance()
                .findFolder(folderItem.getPath(),5);
        // Example: a folder with children a and b shows checked when both ids are held, even with
        // no folder record.
        return (selectedFolder!=null&&selectedFolder.getType()==5)|| TaskManager.getInstance().containsAllIds(folderItem.children);
    }


    private boolean isFileChecked(FileItem item) {
        if (item == null) {
            return false;
        }
        FolderItem parentFolder = TaskManager.getInstance()
                .findFolder(item.file.getParent(), 5);
        return (parentFolder!=null&&parentFolder.type==5)|| TaskManager.getInstance().containsId(item.getPath());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Object tag = view.getTag(R.id.ls);
        if (tag instanceof AppCompatCheckBox) {
            AppCompatCheckBox checkBox = (AppCompatCheckBox) tag;
            checkBox.toggle();
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case 1:
                return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.d4, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.d5, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof FolderItem ? 1 : 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Object tag = buttonView.getTag();
        if (tag instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) tag;
            // Checking a folder first removes its children from TaskManager one by one, then adds
            // the folder itself.
            if (isChecked) {
                TaskManager.getInstance().removeAll(folderItem.children);
                TaskManager.getInstance().add(folderItem);
            } else {
                FolderItem folder = TaskManager.getInstance()
                        .findFolder(folderItem.getPath(), 5);
                // Unchecking removes the folder record when findFolder returns one. Otherwise it
                // removes the children that were selected one by one.
                if (folder != null) {
                    TaskManager.getInstance().removeFolder(folder);
                } else {
                    TaskManager.getInstance().removeAll(folderItem.children);
                }
            }
        } else if (tag instanceof FileItem) {
            FileItem fileItem = (FileItem) tag;
            if (isChecked) {
                TaskManager.getInstance().add(fileItem);
            } else {
                FolderItem folder = TaskManager.getInstance()
                        .findFolder(fileItem.file.getParent(), 5);
                // Unchecking a file whose parent has a type-5 record drops that record and all its
                // children, then removes the file's own id.
                if (folder != null && folder.type == 5) {
                    TaskManager.getInstance().removeFolder(folder);
                    TaskManager.getInstance().removeAll(folder.children);
                }
                TaskManager.getInstance().removeById(fileItem.getPath());
            }
        }
        // a non-empty payload rebinds only the checkboxes, of every row
        notifyItemRangeChanged(0, getItemCount(), 123);
    }
}
