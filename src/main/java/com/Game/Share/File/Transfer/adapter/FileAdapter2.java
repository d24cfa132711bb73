/*
 * Shows audio files as list rows, each with a checkbox that mirrors and edits the shared
 * TaskManager selection. bindViewHolderWithPayloads reads the checked state from TaskManager
 * through isFileChecked. When the checkbox changes, onCheckedChanged writes the change back to
 * TaskManager. A tap on the row toggles the same checkbox, so it goes through that same path. A
 * bind that carries payloads only refreshes the checkbox and leaves the thumbnail and text alone.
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
import com.Game.Share.File.Transfer.fragment.FileListFragment3;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import app.transfer.FileTypeUtil;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;

public class FileAdapter2 extends BaseRecyclerAdapter<FileItem> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Used as the Glide lifecycle owner for thumbnail loads.
     */
    private FileListFragment3 fragment;

    public FileAdapter2(FileListFragment3 fragment) {
        this.fragment = fragment;
    }

    /**
     * Does nothing; all row content is set in bindViewHolderWithPayloads.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        FileItem fileItem = getItem(position);
        AppCompatCheckBox checkBox = ((AppCompatCheckBox) holder.findView(R.id.ls));
        // The listener is detached before setChecked. Otherwise restoring the state on a recycled
        // row would fire onCheckedChanged and add or remove items in TaskManager.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isFileChecked(fileItem));
        // onCheckedChanged reads this tag to find which FileItem the box belongs to.
        checkBox.setTag(fileItem);
        checkBox.setOnCheckedChangeListener(this);
        // The checkbox is stored on the row view under the R.id.ls key so that onClick can toggle
        // it.
        holder.getItemView().setTag(R.id.ls, checkBox);

        // A payload bind, such as a selection refresh, stops here and keeps the loaded thumbnail
        // and text.
        if (payloads != null && !payloads.isEmpty()) {
            return;
        }
        //缩略图
        Glide.with(fragment).load(new AudioCoverModel(fileItem.getPath())).apply(new RequestOptions().placeholder(R.mipmap.b8)).centerCrop().into(holder.findImageView(R.id.cu));

        //文件名
        holder.findTextView(R.id.i9).setText(fileItem.file.getName());
        //歌手，文件大小
        holder.findTextView(R.id.ge).setText(String.format("%s   %s", fileItem.info.artist, SizeFormatter.format(fileItem.file.length())));
    }

    /**
     * A null item counts as unchecked. Otherwise the file's parent directory path is looked up as
     * a folder entry.
     */
    private boolean isFileChecked(FileItem fileItem) {
        if (fileItem == null) return false;
        FolderItem folder = TaskManager.getInstance().findFolder(fileItem.file.getParent(), 4);
        // Checked when TaskManager holds this path itself, or holds the parent folder with type
        // 4.
        return TaskManager.getInstance().containsId(fileItem.getPath()) || (folder != null && folder.getType() == 4);
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.at, parent, false));
    }

    /**
     * Toggling the stored checkbox fires onCheckedChanged, so a tap on the row has the same effect
     * as a tap on the box.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Object tag = v.getTag(R.id.ls);
        if (tag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) tag).toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //复选框点击改变勾选状态
        Object tag = buttonView.getTag();
        // Tags that are not FileItems are ignored.
        if (tag instanceof FileItem) {
            FileItem fileItem = (FileItem) tag;
            //勾选文件
            if (isChecked) {
                TaskManager.getInstance().add(fileItem);
            } else //取消勾选文件
            {
                //若对应的目录实体已被选中，则取消选中打勾的目录实体
                FolderItem folder = TaskManager.getInstance().findFolder(fileItem.file.getParent(), 4);
                // If the whole parent folder is held, it is broken into its children, and then
                // this one file is dropped. For example, a held folder of 3 files leaves 2 files
                // held. addAll must run before removeById, or addAll would put the file back.
                if (folder != null && folder.getType() == 4) {
                    TaskManager.getInstance().remove(folder);
                    TaskManager.getInstance().addAll(folder.children);
                }
                //取消选中文件
                TaskManager.getInstance().removeById(fileItem.getPath());
            }
        }
    }
}
