/*
 * Lists FileItem rows whose checkboxes mirror the shared TaskManager selection, mixed with
 * SectionHeader rows of view type 1. Checking a box adds its FileItem to TaskManager, and
 * unchecking removes it by path. Tapping a row toggles the checkbox stored in the row's tag. Row
 * icons follow the mode given to setMode, and getItems exposes the list through StickyItemSource.
 */
package com.Game.Share.File.Transfer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.stickyheader.StickyItemSource;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.SectionHeader;

import java.util.List;

import app.transfer.SizeFormatter;
import app.transfer.TaskManager;

public class SelectableFileAdapter extends BaseRecyclerAdapter<Object> implements CompoundButton.OnCheckedChangeListener, StickyItemSource {
    /**
     * Values 1, 2 and 3 pick specific icons, and any other value falls back to the default.
     */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        Object item = getItem(position);
        if (item instanceof FileItem) {
            FileItem fileItem = (FileItem) item;
            AppCompatCheckBox checkBox = ((AppCompatCheckBox) holder.findView(R.id.ls));
            // The listener is detached before setChecked so that restoring state on rebind doesn't
            // fire add or remove on TaskManager.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(TaskManager.getInstance().containsId(fileItem.getPath()));
            // The tag carries the FileItem to onCheckedChanged, which has only the button.
            checkBox.setTag(fileItem);
            checkBox.setOnCheckedChangeListener(this);
            // The row view keeps its checkbox under this id so that onClick can toggle it from a
            // row tap.
            holder.getItemView().setTag(R.id.ls, checkBox);
            holder.findTextView(R.id.i9).setText(fileItem.file.getName());
            // The length is read from disk on each bind; java.io.File reports 0 for a missing
            // file.
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(fileItem.file.length()));
            holder.findImageView(R.id.cu).setImageResource(getModeIcon());
            return;
        }
        // Any item that is not a FileItem is assumed to be a SectionHeader, so another type throws
        // ClassCastException here.
        SectionHeader sectionHeader = (SectionHeader) item;
        holder.findTextView(R.id.i9).setText(sectionHeader.title);
        // For example, a count of 5 shows as "(5)".
        holder.findTextView(R.id.ct).setText("(" + sectionHeader.count + ")");
    }

    private int getModeIcon() {
        int icon = R.mipmap.a7;
        int currentMode = this.mode;
        // Mode 1 gives x, mode 2 gives z, mode 3 gives r, and mode 0 keeps a7.
        if (currentMode == 1) {
            icon = R.mipmap.x;
        } else if (currentMode != 2) {
            if (currentMode == 3) {
                icon = R.mipmap.r;
            }
        } else {
            icon = R.mipmap.z;
        }
        return icon;
    }

    //这里重写了父类方法
    @Override
    public int getItemViewType(int position) {
        // Headers use type 1, the same value onCreateViewHolder checks to inflate bn.
        return getItem(position) instanceof SectionHeader ? 1 : super.getItemViewType(position);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        Object tag = view.getTag(R.id.ls);
        // Header rows store no checkbox tag, so tapping a header toggles nothing.
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bn, parent, false));
        }
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bm, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag instanceof FileItem) {
            FileItem fileItem = (FileItem) tag;
            // TaskManager is keyed by path, the same key that bind uses to restore the checked
            // state.
            if (isChecked) {
                TaskManager.getInstance().add(fileItem);
            } else {
                TaskManager.getInstance().removeById(fileItem.getPath());
            }
        }
    }

    @Override
    public List<?> getItems(){
        return getItems2();
    }
}
