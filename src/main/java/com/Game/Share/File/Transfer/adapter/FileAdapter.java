/*
 * Binds a flat list of FileItem rows with name, size, a Glide thumbnail and a checkbox whose state
 * lives in TaskManager. onClick toggles the checkbox stored on the row view, and the checkbox
 * listener adds or removes the item in TaskManager by id. A rebind with a non-empty payload
 * refreshes only the checkbox and keeps text and image as they are.
 */
package com.Game.Share.File.Transfer.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.fragment.FileSelectFragment2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;

/**
 * Flat list of files. Whether a row is checked is held in TaskManager under item.getId(), not in
 * the row views, so recycled rows always read it back from there.
 */
public class FileAdapter extends BaseRecyclerAdapter<FileItem> implements CompoundButton.OnCheckedChangeListener {
    private FileSelectFragment2 fragment;

    public FileAdapter(FileSelectFragment2 fragment) {
        this.fragment = fragment;
    }

    /**
     * Left empty because all binding is done in bindViewHolderWithPayloads, which also receives
     * the payload list.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    //自定义bindViewHolderWithPayloads,处理勾选或者反选文件操作
    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileItem item = getItem(position);
        Log.i("fjoeof", "onBindChildViewHolder: " + item.getId());

        File file = item.file;
//勾选
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.ls);
        // The tag carries the item to onCheckedChanged, which gets only the button.
        checkBox.setTag(item);
        // The listener is detached while the saved state is restored; otherwise setChecked on a
        // recycled row would fire onCheckedChanged and add or remove the wrong item in
        // TaskManager.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(TaskManager.getInstance().containsId(item.getId()));//根据选择文件的状态
        checkBox.setOnCheckedChangeListener(this);
        // Stores the checkbox on the row view so onClick can toggle it from a tap anywhere on the
        // row.
        holder.getItemView().setTag(R.id.ls, checkBox);

//初始化列表内容
        if (payloads == null || payloads.isEmpty()) {

            // Reached only without a payload; a payload rebind means only the check state changed.
            holder.findTextView(R.id.i9).setText(file.getName());//文件名
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(file.length()));//文件大小

            Glide.with(fragment)
                    .load(PathUtils.resolve(file.getAbsolutePath()))
                    .apply(new RequestOptions().placeholder(R.mipmap.ap))
                    .centerCrop()
                    .into(holder.findImageView(R.id.cu));

        }
    }

    //获取recyclerview的UI
    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ar, parent, false));
    }

    //点击文件，勾选
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Toggling fires onCheckedChanged, so a row tap updates TaskManager the same way as
        // tapping the box.
        Object tag = v.getTag(R.id.ls);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

    //对checkbox的事件监听
    //监听文件状态
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FileItem item = (FileItem) buttonView.getTag();
        if (isChecked) {//勾选
            TaskManager.getInstance().add(item);
        } else {
            TaskManager.getInstance().removeById(item.getId());
        }

    }
}
