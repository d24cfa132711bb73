/*
 * Shows image files from FileCategoryLoader in a three-column grid, with a select-all checkbox
 * kept in step with the shared TaskManager selection. When the view is created it shows any cached
 * list at once, then starts a fresh load whose result is cached and shown. It listens to
 * TaskManager from view creation until the view is destroyed. setItems groups the list into
 * folders on a background thread, then updates the adapter, count and checkbox on the main thread.
 * Each selection change recomputes the checkbox and rebinds the grid, and toggling the checkbox
 * adds or removes every listed file from the selection.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FileItemAdapter;
import com.Game.Share.File.Transfer.adapter.MyGridLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.transfer.DensityUtil;
import app.transfer.FileCache;
import app.transfer.FileCategoryLoader;
import app.transfer.FileTypeUtil;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.SpacingItemDecoration;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

public class AppListFragment2 extends BaseFragment implements View.OnClickListener, TaskManager.TaskListener {
    public FileItemAdapter adapter;
    /**
     * Folders built from the last list by FileTypeUtil.groupByFolder; null until the first
     * background grouping finishes.
     */
    public List<FolderItem> items;

    private View contentView;
    private View emptyView;
    private GridLayoutManager layoutManager;
    public TextView countText;

    private AppCompatCheckBox selectAllCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ey, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onViewCreated, so TaskManager stops calling back into the
        // views of a destroyed layout.
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countText = view.findViewById(R.id.ct);

        selectAllCheckBox = view.findViewById(R.id.ls);
        selectAllCheckBox.setOnClickListener(this);

        TextView titleView = view.findViewById(R.id.oi);
        titleView.setText(R.string.ge);

        RecyclerView recyclerView = view.findViewById(R.id.kb);
        // Spacing is given in pixels: if dpToPx returns 3 for one dp, itemSpacing is 60 and
        // lineSpacing is 18.
        int oneDp = DensityUtil.dpToPx(getActivity(), 1.0F);
        layoutManager = new AppGridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        int itemSpacing = oneDp * 20;
        int lineSpacing = oneDp * 6;
        recyclerView.addItemDecoration(new SpacingItemDecoration(itemSpacing, itemSpacing, lineSpacing, lineSpacing, lineSpacing));

        adapter = new FileItemAdapter(this);
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.e4);
        contentView = view.findViewById(R.id.op);

        // Registered before any items arrive, so selection changes made while the list loads still
        // refresh the checkbox.
        TaskManager.getInstance().addListener(this);

        // The cached list fills the grid at once, and the load below replaces it when it finishes.
        if (FileCache.getFileItems() != null) {
            setItems(FileCache.getFileItems());
        }
        new FileCategoryLoader().loadImages(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> fileItems, LoadResult<FileItem> result) {
                // 写入缓存
                FileCache.saveImages(fileItems);
                setItems(fileItems);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection can change while this fragment is paused, so the checkbox is recomputed on
        // return.
        updateSelectAllState(TaskManager.getInstance());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateSelectAllState(TaskManager.getInstance());
        }
    }

    /**
     * The adapter, count and checkbox are touched only inside the runnable posted back to the main
     * thread, which runs after items already holds the new folders.
     */
    public void setItems(final List<FileItem> list) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                items = FileTypeUtil.groupByFolder(list);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(list);
                        adapter.notifyDataSetChanged();
                        // A null list shows as "(0)".
                        countText.setText("(" + (list == null ? 0 : list.size()) + ")");
                        updateSelectAllState(TaskManager.getInstance());
                    }
                });
            }
        });

        // This visibility switch runs at once on the calling thread, before the background
        // grouping and the adapter update finish.
        if (list == null || list.isEmpty()) {
            showEmptyView();
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyView() {
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemsChanged(TaskManager taskManager, int operate, List<TransferItem> list) {
        updateSelectAllState(taskManager);

        // Passing a payload sends every position through RecyclerView's payload-aware bind rather
        // than a full rebind.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    /**
     * The box is checked when TaskManager holds every grouped folder or every listed file.
     * Otherwise, selected folders are expanded into their children, and the box is checked only if
     * the resulting ids cover all listed file ids.
     */
    public void updateSelectAllState(TaskManager taskManager) {
        boolean isAll = taskManager.containsAllIds(items);
        if (isAll) {
            selectAllCheckBox.setChecked(true);
        } else {
            isAll = taskManager.containsAllIds(adapter.getItems2());
            if (isAll) {
                selectAllCheckBox.setChecked(true);
            } else {
                // Nothing grouped yet, or nothing selected, means unchecked.
                if (items == null || taskManager.getItems().isEmpty()) {
                    selectAllCheckBox.setChecked(false);
                } else {

                    List<FolderItem> folderItems = new ArrayList<>();

                    List<TransferItem> selectedItems = taskManager.getItems();
                    // Collects the selected entries that are folders with the same id as one of
                    // the grouped folders.
                    for (FolderItem folderItem : items) {
                        for (TransferItem transferItem : selectedItems) {
                            if (transferItem instanceof FolderItem && transferItem.getId().equals(folderItem.getId())) {
                                folderItems.add((FolderItem) transferItem);
                            }
                        }
                    }

                    // Replace selected folders by their children before comparing keys
                    selectedItems.removeAll(folderItems);

                    List<TransferItem> childrenItems = new ArrayList<>();
                    for (FolderItem folderItem : folderItems) {
                        childrenItems.addAll(folderItem.children);
                    }
                    selectedItems.addAll(childrenItems);

                    // Example: with files A, B and C listed, a selected folder whose children are
                    // A and B, plus C selected alone, gives selectedSet {A, B, C}. That covers
                    // imageSet {A, B, C}, so the box is checked.
                    HashSet<String> selectedSet = new HashSet<>();
                    for (TransferItem transferItem : selectedItems) {
                        selectedSet.add(transferItem.getId());
                    }
                    List<FileItem> images = adapter.getItems2();
                    HashSet<String> imageSet = new HashSet<>();
                    if (images != null) {
                        for (FileItem item : images) {
                            imageSet.add(item.getId());
                        }
                    }

                    // With no listed files the box stays unchecked, since containsAll against an
                    // empty set would be true.
                    if (imageSet.isEmpty()) {
                        selectAllCheckBox.setChecked(false);
                    } else {
                        selectAllCheckBox.setChecked(selectedSet.containsAll(imageSet));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ls) {
            onSelectAllToggled((CheckBox) v);
        }
    }

    /**
     * The click has already flipped the checkbox, so isChecked is the new state: checked selects
     * every listed file, unchecked deselects them.
     */
    private void onSelectAllToggled(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            // While unregistered, the removals below do not call back here and reset the checkbox
            // and grid mid-toggle. Registering again before addAll lets the final update refresh
            // the view.
            TaskManager.getInstance().removeListener(this);
            // Removes each grouped folder that TaskManager holds, so after addAll every listed
            // file is held as its own entry rather than through its folder.
            if (items != null) {
                for (FolderItem folder : items) {
                    FolderItem heldFolder = TaskManager.getInstance().findFolder(folder.getId(), 5);
                    if (heldFolder != null) {
                        TaskManager.getInstance().remove(heldFolder);
                    }
                }
            }
            // Clearing the files first means addAll starts with none of them held.
            TaskManager.getInstance().removeAll(adapter.getItems2());
            TaskManager.getInstance().addListener(this);
            TaskManager.getInstance().addAll(adapter.getItems2());
        } else {
            // Deselecting removes the held folders and every listed file while the listener stays
            // registered, so the resulting callbacks uncheck the box and rebind the grid.
            if (items != null) {
                for (FolderItem folder : items) {
                    FolderItem heldFolder = TaskManager.getInstance().findFolder(folder.getId(), 5);
                    if (heldFolder != null) {
                        TaskManager.getInstance().remove(heldFolder);
                    }
                }
            }
            TaskManager.getInstance().removeAll(adapter.getItems2());
        }
    }

    /**
     * Passes its arguments unchanged to MyGridLayoutManager and adds nothing of its own.
     */
    static class AppGridLayoutManager extends MyGridLayoutManager {

        public AppGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
