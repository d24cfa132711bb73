/*
 * Shows selectable FileInfo rows whose checked state is read from and written to the shared
 * TaskManager singleton, keyed by each file's path. Checking a box adds the file to TaskManager
 * and may open a FileSelectDialog; unchecking removes it by path. Each bind stores the row's
 * checkbox on the item view under R.id.ls, so a click on the row toggles that checkbox and goes
 * through the same listener. A bind with payloads refreshes only the checkbox and skips the name,
 * size and thumbnail.
 */
package com.Game.Share.File.Transfer.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.fragment.ImageListFragment;
import com.Game.Share.File.Transfer.view.FileSelectDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import app.transfer.LogUtils;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

/**
 * 文件选择适配器
 */
public class FileSelectAdapter extends BaseRecyclerAdapter<FileInfo> implements CompoundButton.OnCheckedChangeListener {

    String TAG="_file_select_adapter_C1930b_";
    private ImageListFragment fragment;

    public FileSelectAdapter(ImageListFragment imageListFragment) {
        this.fragment = imageListFragment;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileInfo fileInfo = getItem(position);
        Log.d(TAG, "mo17828a: ");
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        // The listener is detached before setChecked so that a recycled row getting its new state
        // does not fire onCheckedChanged and add or remove files in TaskManager.
        checkBox.setOnCheckedChangeListener(null);
        // The state comes from TaskManager rather than from the view, so a selection survives
        // scrolling and view recycling.
        checkBox.setChecked(TaskManager.getInstance().containsId(fileInfo.getPath()));
        checkBox.setTag(fileInfo);
        checkBox.setOnCheckedChangeListener(this);
        // onClick reads this tag to find the checkbox to toggle when the row itself is tapped.
        holder.getItemView().setTag(R.id.ls, checkBox);
        // Any payload means only the selection state changed, so the text and thumbnail are not
        // loaded again.
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }
        holder.findTextView(R.id.i9).setText(fileInfo.getName());
        holder.findTextView(R.id.mi).setText(SizeFormatter.format(fileInfo.getSize()));
        Glide.with(fragment)
                .load(PathUtils.resolve(fileInfo.getPath()))
                .apply(new RequestOptions().placeholder(R.mipmap.ap))
                .centerCrop()
                .into(holder.findImageView(R.id.cu));
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ar, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checkboxes tagged during binding carry a FileInfo; anything else is ignored.
        Object tag = buttonView.getTag();
        if (!(tag instanceof FileInfo)) {
            return;
        }
        if (isChecked) {
            // The FileInfo is cast to TransferItem for TaskManager, while removal only needs the
            // path as its id.
            TaskManager.getInstance().add((TransferItem) tag);
            handleSelected((FileInfo) tag);
        } else {
            TaskManager.getInstance().removeById(((FileInfo) tag).getPath());
        }
    }

    /**
     * Runs only on checking, after the file is already in TaskManager, so closing the dialog does
     * not undo the selection.
     */
    private void handleSelected(FileInfo fileInfo) {
        String dataPath = fileInfo.getDataPath();
        LogUtils.log("fdosjfos", dataPath + "");
        // Apps without a data folder stay selected but open no dialog; with one, the dialog
        // offers the data folder too.
        if (dataPath != null) {
            startTransfer(fileInfo, dataPath);
        }
    }

    private void startTransfer(FileInfo fileInfo, String dataPath) {
        // The fragment can block the dialog; when canTransfer() is false the file stays selected
        // with no dialog.
        if (fragment.canTransfer()) {
            new FileSelectDialog(fileInfo, dataPath, fragment).showDialog();
        }
    }

    /**
     * Toggling the stored checkbox fires onCheckedChanged, so a row tap and a checkbox tap both go
     * through one path.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.ls);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }
}
