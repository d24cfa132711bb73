/*
 * Binds TransferItem rows, each a file or a folder, to checkbox rows and keeps every checkbox in
 * step with the shared TaskManager selection. Binding reads the checked state through
 * isItemChecked. Toggling a checkbox runs onCheckedChanged, which adds items to TaskManager or
 * removes them. Tapping a row either toggles its checkbox or, for a folder not tracked as type 7,
 * opens a DirectoryFragment for that folder on the parent fragment's child back stack. Each item
 * view carries two tags, the item and its checkbox under R.id.ls, and onClick reads both back.
 */
package com.Game.Share.File.Transfer.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.fragment.BaseFragment;
import com.Game.Share.File.Transfer.fragment.DirectoryFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.SizeFormatter;
import app.transfer.FileTypeUtil;
import app.transfer.DensityUtil;

public class FileListAdapter extends BaseRecyclerAdapter<TransferItem> implements CompoundButton.OnCheckedChangeListener {
    /**
     * Host fragment: it is the Glide lifecycle owner for thumbnails, and it is the fragment hidden
     * when a folder is opened.
     */
    private BaseFragment fragment;

    public FileListAdapter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A file counts as checked when it is queued itself, or when its parent folder is tracked and
     * lists this path in paths.
     */
    private boolean isItemChecked(TransferItem item) {
        if (item instanceof FileItem) {
            boolean selected = TaskManager.getInstance().containsId(item.getId());
            if (!selected) {
                // The file's parent path is used as the folder id, so only a folder stored under
                // exactly that path string is found.
                FolderItem folderItem = TaskManager.getInstance().findFolderById(((FileItem) item).file.getParent());
                if (folderItem != null && folderItem.paths != null) {
                    for (String path : folderItem.paths) {
                        if (TextUtils.equals(path, item.getId())) {
                            return true;
                        }
                    }
                }
            }
            // Reached when the file is queued itself, giving true, or when no tracked folder lists
            // it, giving false.
            return selected;
        }
        if (item instanceof FolderItem) {
            // Folders count as checked only when TaskManager holds them with type 7; any other
            // item type gives false.
            return TaskManager.getInstance().containsFolder((FolderItem) item, 7);
        }
        return false;
    }

    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {

    }

    @Override
    public void bindViewHolderWithPayloads(CommonViewHolder holder, int position, List<Object> payloads) {
        final TransferItem item = getItem(position);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) holder.findView(R.id.c4);
        // The listener is detached before setChecked so that restoring the state on a recycled
        // holder does not fire onCheckedChanged and change TaskManager.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isItemChecked(item));
        // The checkbox carries its item so that onCheckedChanged knows what to add or remove.
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);
        // onClick reads both tags back: the item decides the action, and the checkbox stored under
        // R.id.ls is the one toggled.
        holder.getItemView().setTag(R.id.ls, checkBox);
        holder.getItemView().setTag(item);
        // A bind with payloads refreshes only the checkbox state above; a full bind also sets the
        // name, size and icon.
        if (payloads == null || payloads.isEmpty()) {
            holder.findTextView(R.id.i9).setText(item.getName());
            if (item instanceof FolderItem) {
                holder.findTextView(R.id.mi).setVisibility(View.GONE);
                // Clearing any pending Glide request before a fixed icon is set keeps a thumbnail
                // load started for a recycled row from overwriting it later.
                Glide.with(holder.findImageView(R.id.cu)).clear(holder.findImageView(R.id.cu));
                holder.findImageView(R.id.cu).setImageResource(R.mipmap.ay);
            } else {
                FileItem fileItem = (FileItem) item;
                holder.findTextView(R.id.mi).setVisibility(View.VISIBLE);
                holder.findTextView(R.id.mi).setText(SizeFormatter.format(fileItem.file.length()));
                DensityUtil.dpToPx(App.getContext(), 2.0F);
                // Images load from the File and videos from the id string; both use centre crop
                // and the same placeholder.
                if (FileTypeUtil.isImage(item.getId())) {
                    Glide.with(fragment)
                            .load(fileItem.file)
                            .apply(new RequestOptions().placeholder(R.drawable.e6))
                            .centerCrop()
                            .into(holder.findImageView(R.id.cu));
                } else if (FileTypeUtil.isVideo(item.getId())) {
                    Glide.with(fragment)
                            .load(item.getId())
                            .apply(new RequestOptions().placeholder(R.drawable.e6))
                            .centerCrop()
                            .into(holder.findImageView(R.id.cu));
                } else {
                    if (FileTypeUtil.isDocument(item.getId())) {
                        Glide.with(holder.findImageView(R.id.cu)).clear(holder.findImageView(R.id.cu));
                        holder.findImageView(R.id.cu).setImageResource(R.mipmap.b8);
                    }else{
                        Glide.with(holder.findImageView(R.id.cu)).clear(holder.findImageView(R.id.cu));
                        holder.findImageView(R.id.cu).setImageResource(R.mipmap.ax);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bx, parent, false));
    }

    @Override
    public void onClick(View v) {
        // Files always toggle their checkbox, which goes on through onCheckedChanged; folders
        // toggle only when already tracked, and otherwise a tap opens them.
        super.onClick(v);
        Object tag = v.getTag();
        if (tag instanceof FileItem) {
            Object checkTag = v.getTag(R.id.ls);
            if (checkTag instanceof AppCompatCheckBox) {
                ((AppCompatCheckBox) checkTag).toggle();
            }
        } else if (tag instanceof FolderItem) {
            final FolderItem folderItem = (FolderItem) tag;
            if (TaskManager.getInstance().containsFolder(folderItem, 7)) {
                Object checkTag = v.getTag(R.id.ls);
                if (checkTag instanceof AppCompatCheckBox) {
                    ((AppCompatCheckBox) checkTag).toggle();
                }
            } else {
                Bundle arguments = new Bundle();
                // DirectoryFragment receives the folder path under the key "data".
                arguments.putString("data", folderItem.getPath());
                Fragment directoryFragment = Fragment.instantiate(fragment.getActivity(), DirectoryFragment.class.getName(), arguments);
                Fragment parentFragment = fragment.getParentFragment();
                // Without a parent fragment the tap on an untracked folder does nothing.
                if (parentFragment != null) {
                    FragmentTransaction transaction = parentFragment.getChildFragmentManager().beginTransaction();
                    // The current fragment is hidden, not removed, so popping the back stack shows
                    // it again with its views intact.
                    transaction.hide(fragment);
                    transaction.add(R.id.ex, directoryFragment);
                    // commitAllowingStateLoss lets the transaction run even after the activity has
                    // saved its state, at the cost of it being lost if that state is restored.
                    transaction.addToBackStack(null).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (isChecked) {
            // Checking adds the tagged item as it is, whether file or folder.
            TaskManager.getInstance().add((TransferItem) tag);
        } else {
            if (tag instanceof FolderItem) {
                // Unchecking a folder removes its type 7 entry by id.
                TaskManager.getInstance().removeByIdAndType(((TransferItem) tag).getId(), 7);
            } else {
                FileItem fileItem = (FileItem) tag;
                FolderItem folder = TaskManager.getInstance().findFolderById(fileItem.file.getParent());
                // A file that is not under a tracked folder is removed by its own id.
                if (folder == null) {
                    TaskManager.getInstance().removeById(((TransferItem) tag).getId());
                } else {
                    // Unselect the folder, then keep its other files selected
                    TaskManager.getInstance().removeFolderById(folder.getPath());
                    // Example: a tracked folder holds children a, b and c, and c is unchecked. The
                    // folder entry is removed, then a and b are added back as single files, so
                    // only c drops out of the selection.
                    if (folder.children != null) {
                        List<FileItem> fileItems = new ArrayList<>();
                        for (FileItem child : folder.children) {
                            if (!TextUtils.equals(child.getPath(), fileItem.getPath())) {
                                fileItems.add(child);
                            }
                        }
                        TaskManager.getInstance().addAll(fileItems);
                    }
                }
            }
        }
    }
}
