/*
 * Shows image files as a grid of checkable thumbnails whose checked state is kept in the shared
 * TaskManager selection, not in the adapter. Each bind asks TaskManager whether the file, or its
 * whole parent folder, is selected. Checking a box adds the file to TaskManager. Unchecking
 * removes it, and first drops a fully selected parent folder and its children. A bind that carries
 * payloads refreshes only the checkbox and leaves the thumbnail and text as they are.
 */
package com.Game.Share.File.Transfer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.fragment.FileListFragment2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import app.transfer.DensityUtil;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;

/**
 * The adapter is the listener for every checkbox, so onCheckedChanged finds its FileItem through
 * the checkbox tag rather than through a position.
 */
public class ImageGridAdapter extends BaseRecyclerAdapter<FileItem> implements CompoundButton.OnCheckedChangeListener {
    private FileListFragment2 fragment;

    public ImageGridAdapter(FileListFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileItem item = getItem(position);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.c4);
        // The listener is detached before setChecked so that restoring the state of a recycled
        // cell does not fire onCheckedChanged and add to or remove from TaskManager.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setTag(item);
        checkBox.setChecked(isItemChecked(item));
        checkBox.setOnCheckedChangeListener(this);
        // The checkbox is stored on the cell under its own id so that onClick can toggle it when
        // the whole cell is tapped.
        holder.getItemView().setTag(R.id.c4, checkBox);
        // Payload binds, such as a selection refresh, skip the Glide reload and the text updates.
        if (payloads == null || payloads.isEmpty()) {
            DensityUtil.dpToPx(App.getContext(), 2.0f);
            Glide.with(fragment).load(item.file)
                    .apply(new RequestOptions().placeholder(R.mipmap.bd))
                    .centerCrop()
                    .into(holder.findImageView(R.id.cu));
            holder.findTextView(R.id.dy).setText(SizeFormatter.formatDuration(item.info.duration));
            holder.findTextView(R.id.oi).setText(item.file.getName());
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(item.file.length()));
        }
    }

    private boolean isItemChecked(FileItem item) {
        if (item == null) {
            return false;
        }
        // A parent folder found with kind 3 and of type 3 counts as selected as a whole, so every
        // file in it shows as checked even when its own id is absent.
        FolderItem parentFolderItem = TaskManager.getInstance().findFolder(item.file.getParent(), 3);
        return TaskManager.getInstance().containsId(item.getId()) || (parentFolderItem != null && parentFolderItem.type == 3);
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fo, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileItem fileItem = (FileItem) buttonView.getTag();
        if (isChecked) {
            TaskManager.getInstance().add(fileItem);
            return;
        }
        // Unchecking one file of a fully selected folder removes the folder entry and all its
        // children, then the file's own id.
        FolderItem parentFolderItem = TaskManager.getInstance().findFolder(fileItem.file.getParent(), 3);
        if (parentFolderItem != null && parentFolderItem.type == 3) {
            TaskManager.getInstance().removeFolder(parentFolderItem);
            TaskManager.getInstance().removeAll(parentFolderItem.children);
        }
        TaskManager.getInstance().removeById(fileItem.getId());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Toggling goes through onCheckedChanged, so a cell tap and a box tap update TaskManager
        // the same way.
        Object tag = v.getTag(R.id.c4);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }
}
