/*
 * Shows search results as checkable rows and keeps each row's checkbox in step with the
 * TaskManager singleton's selection. Binding reads the selection through isChecked, sets the box
 * with its listener detached, and tags the box with its item. A tick or untick, whether on the box
 * itself or through a row click that toggles it, reaches onCheckedChanged, which adds or removes
 * the item. Items are FileItem, FileInfo or FolderItem, and folders are matched in TaskManager
 * with type 7. Unticking one file of a selected folder swaps the folder selection for its other
 * children.
 */
package com.Game.Share.File.Transfer.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SearchActivity;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.glide.audio.AudioCoverModel;
import com.Game.Share.File.Transfer.view.FileSelectDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileTypeUtil;

public class SearchAdapter extends BaseRecyclerAdapter<TransferItem> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Serves as the Glide request context and as the host of FileSelectDialog.
     */
    private SearchActivity activity;

    public SearchAdapter(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Folders are looked up as type-7 folders, and files and apps by id. Any other item type reads
     * as unchecked.
     */
    private boolean isChecked(TransferItem transferItem) {
        if (!(transferItem instanceof FileItem) && !(transferItem instanceof FileInfo)) {
            if (transferItem instanceof FolderItem) {
                return TaskManager.getInstance().containsFolder((FolderItem) transferItem, 7);
            }
            return false;
        } else {
            boolean isSelected = TaskManager.getInstance().containsId(transferItem.getId());
            if (!isSelected && (transferItem instanceof FileItem)) {
                // A file also counts as selected when its folder's selection lists it
                FolderItem folderItem = TaskManager.getInstance().findFolderById(((FileItem) transferItem).file.getParent());
                // The folder's paths list may be null. Paths are compared to the full path, so the
                // list must hold paths.
                if (folderItem != null && folderItem.paths != null) {
                    for (String path : folderItem.paths) {
                        if (TextUtils.equals(path, transferItem.getId())) {
                            return true;
                        }
                    }
                }
            }
            // When no selected parent folder lists the file, the direct id lookup alone decides.
            return isSelected;
        }
    }

    /**
     * Does nothing; every part of a row is bound in bindViewHolderWithPayloads.
     */
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        TransferItem item = getItem(position);
        AppCompatCheckBox check = (AppCompatCheckBox) holder.findView(R.id.ls);
        // The listener is cleared first, so setting the box to the stored state does not call
        // onCheckedChanged and add or remove the item a second time.
        check.setOnCheckedChangeListener(null);
        check.setChecked(isChecked(item));
        // onCheckedChanged reads the item back from this tag, because one listener serves every
        // row.
        check.setTag(item);
        check.setOnCheckedChangeListener(this);
        // onClick finds the row's box through this tag on the row view.
        holder.getItemView().setTag(R.id.ls, check);
        // A non-empty payload list refreshes only the checkbox and leaves the name, size and icon
        // as they were.
        if (payloads == null || payloads.isEmpty()) {
            holder.findTextView(R.id.oi).setText(item.getName());
            // Made visible on every full bind because folder and directory rows hide it, and a
            // recycled holder may still have it hidden.
            holder.findView(R.id.mi).setVisibility(View.VISIBLE);
            holder.findTextView(R.id.mi).setText(SizeFormatter.format(item.getSize()));
            ImageView imageView = holder.findImageView(R.id.cu);
            // Cancels any load still pending from the row's earlier item before the new icon is
            // set.
            Glide.with(activity).clear(imageView);
            if (item instanceof FileInfo) {
                Glide.with(activity).load(PathUtils.resolve(((FileInfo) item).getPath())).centerCrop().into(holder.findImageView(R.id.cu));
            } else if (item instanceof FolderItem) {
                imageView.setImageResource(R.mipmap.ay);
                holder.findView(R.id.mi).setVisibility(View.GONE);
            } else {
                FileItem fileItem = (FileItem) item;
                if (FileTypeUtil.isImage(item.getId()) || FileTypeUtil.isVideo(item.getId())) {
                    Glide.with(activity).load(new File(fileItem.getPath())).apply(new RequestOptions().placeholder(R.drawable.e6)).centerCrop().into(imageView);
                } else if (FileTypeUtil.isAudio(item.getId())) {
                    Glide.with(activity).load(new AudioCoverModel(fileItem.getPath())).apply(new RequestOptions().placeholder(R.mipmap.b8)).centerCrop().into(imageView);
                } else if (FileTypeUtil.isApk(item.getId())) {
                    Glide.with(activity).load(PathUtils.resolve(fileItem.getPath())).apply(new RequestOptions().placeholder(R.mipmap.ap)).centerCrop().into(holder.findImageView(R.id.cu));
                } else if (fileItem.file.isDirectory()) {
                    imageView.setImageResource(R.mipmap.ay);
                    holder.findView(R.id.mi).setVisibility(View.GONE);
                } else {
                    imageView.setImageResource(R.drawable.ch);
                }
            }


        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Toggling the box runs onCheckedChanged, so a row click selects or deselects exactly like
        // a tap on the box.
        Object checkTag = v.getTag(R.id.ls);
        if (checkTag instanceof AppCompatCheckBox) {
            ((AppCompatCheckBox) checkTag).toggle();
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row, whatever its item type, uses the same layout.
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.f4, parent, false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object item = buttonView.getTag();
        // Ignores boxes whose tag holds no item.
        if (!(item instanceof TransferItem)) {
            return;
        }
        TransferItem transferItem = (TransferItem) item;
        if (isChecked) {
            select(transferItem);
            if (item instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) item;
                String dataPath = fileInfo.getDataPath();
                // An app without a data folder stays selected but opens no dialog; with one, the
                // dialog offers its data folder too.
                if (dataPath != null) {
                    FileSelectDialog dialog = new FileSelectDialog(fileInfo, dataPath, activity);
                    dialog.showDialog();
                }
            }
        } else {
            deselect(transferItem);
        }
    }


    private void select(TransferItem transferItem) {
        TaskManager.getInstance().add(transferItem);
    }

    /**
     * Undoes a selection in the way isChecked finds it: folders by id and type 7, apps by id, and
     * files either by id or by splitting up their selected parent folder.
     */
    private void deselect(TransferItem transferItem) {
        if (transferItem instanceof FolderItem) {
            TaskManager.getInstance().removeByIdAndType(transferItem.getId(), 7);
        } else if (transferItem instanceof FileInfo) {
            TaskManager.getInstance().removeById(transferItem.getId());
        } else {
            // Any item that is neither a FolderItem nor a FileInfo is treated as a FileItem.
            FileItem fileItem = (FileItem) transferItem;
            FolderItem folder = TaskManager.getInstance().findFolderById(fileItem.file.getParent());
            if (folder == null) {
                TaskManager.getInstance().removeById(transferItem.getId());
            } else {
                // Replace the folder selection by its remaining children
                TaskManager.getInstance().removeFolderById(folder.getPath());
                // Example: a folder with children a, b and c is selected, and unticking b removes
                // the folder and adds a and c. With null children the folder is removed and
                // nothing is added back.
                if (folder.children != null) {
                    List<FileItem> files = new ArrayList<>();
                    for (FileItem item : folder.children) {
                        if (!TextUtils.equals(item.getPath(), fileItem.getPath())) {
                            files.add(item);
                        }
                    }
                    TaskManager.getInstance().addAll(files);
                }
            }
        }
    }


}
