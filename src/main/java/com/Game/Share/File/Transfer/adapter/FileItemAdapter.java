/*
 * Binds file rows whose checkboxes mirror and edit the selection kept by the TaskManager
 * singleton. Each bind reads the checked state from TaskManager, and a checkbox change writes back
 * through onCheckedChanged. A click anywhere on a row toggles the checkbox stored on the row view,
 * so it goes through the same listener. Thumbnails load with Glide only on full binds, while binds
 * with a payload refresh just the checkbox.
 */
package com.Game.Share.File.Transfer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.fragment.AppListFragment2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import app.transfer.TaskManager;

public class FileItemAdapter extends BaseRecyclerAdapter<FileItem> implements CompoundButton.OnCheckedChangeListener {
    private AppListFragment2 fragment;
    public FileItemAdapter(AppListFragment2 fragment) {
        this.fragment = fragment;
    }


    /**
     * All binding happens here, which is why the payload-less bindViewHolder is empty. A non-empty
     * payload list stops before the Glide load, so only the checkbox is updated.
     */
    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileItem item = getItem(position);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        // The listener is detached before setChecked so that restoring a recycled row's state does
        // not fire onCheckedChanged and add or remove entries in TaskManager.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isFileChecked(item));
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(FileItemAdapter.this);
        // The checkbox is stored on the row under the ls key so that onClick can toggle it from a
        // click anywhere on the row.
        holder.getItemView().setTag(R.id.ls, checkBox);
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }
        Glide.with(fragment)
                .load(item.file.getAbsolutePath())
                .centerCrop()
                .apply(new RequestOptions().placeholder(R.drawable.e6))
                .centerCrop()
                .into(holder.findImageView(R.id.cu));
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
    }

    /**
     * A file counts as checked when its own path is held as an id, or when TaskManager has a
     * type-5 folder record for its parent directory. A null item is unchecked.
     */
    private boolean isFileChecked(FileItem item) {
        if (item == null) {
            return false;
        }

        FolderItem parentFolder = TaskManager.getInstance()
                .findFolder(item.file.getParent(), 5);
        return TaskManager.getInstance().containsId(item.getPath())
                || (parentFolder != null && parentFolder.type == 5);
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
        return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.d5, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileItem item = (FileItem) buttonView.getTag();
        if (isChecked) {
            TaskManager.getInstance().add(item);
        } else {
            // Unchecking a file whose parent has a type-5 folder record drops that record and
            // passes all its children to removeAll, then removes the file's own id.
            FolderItem folder = TaskManager.getInstance().findFolder(item.file.getParent(), 5);
            if (folder != null && folder.type == 5) {
                TaskManager.getInstance().removeFolder(folder);
                TaskManager.getInstance().removeAll(folder.children);
            }
            TaskManager.getInstance().removeById(item.getPath());
        }
    }
}
