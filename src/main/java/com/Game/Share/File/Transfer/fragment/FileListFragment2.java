/*
 * Shows a flat list of video files with a select-all box kept in step with the shared TaskManager
 * selection. onViewCreated fills the list from FileCache when it holds one, then starts
 * FileCategoryLoader and replaces the list with the loaded one, saving that to the cache. setItems
 * gives the adapter the flat list and keeps a folder grouping in originalItems.
 * updateCheckBoxState compares both against TaskManager, and onSelectAllToggled rewrites the
 * selection as per-file entries. The fragment listens to TaskManager from onViewCreated until
 * onDestroyView, so selection changes refresh the box and rebind the rows.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.ImageGridAdapter;
import com.Game.Share.File.Transfer.adapter.MyLinearLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.transfer.FileCache;
import app.transfer.FileCategoryLoader;
import app.transfer.FileTypeUtil;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

public class FileListFragment2 extends BaseFragment implements View.OnClickListener, TaskManager.TaskListener {
    private LinearLayoutManager layoutManager;
    private ImageGridAdapter itemAdapter;
    private AppCompatCheckBox selectAllCheckBox;

    private TextView countText;
    private View contentView;
    private View emptyView;

    /**
     * Folder groups built by FileTypeUtil.groupByFolder from the last list passed to setItems;
     * null until the first setItems, which is why the selection code checks it before looping.
     */
    private List<FolderItem> originalItems;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ci, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener in onViewCreated so TaskManager stops calling into views that
        // are gone.
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectAllCheckBox = view.findViewById(R.id.ls);
        selectAllCheckBox.setOnClickListener(this);
        countText = view.findViewById(R.id.ct);

        RecyclerView recyclerView = view.findViewById(R.id.kb);
        recyclerView.setLayoutManager(layoutManager = new ListLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(itemAdapter = new ImageGridAdapter(this));

        emptyView = view.findViewById(R.id.e4);
        contentView = view.findViewById(R.id.op);

        TaskManager.getInstance().addListener(this);
        // A cached list fills the screen at once; the loader's result later replaces it through
        // the same setItems path.
        if (FileCache.getCached() != null) {
            setItems(FileCache.getCached());
        }
        new FileCategoryLoader().loadVideos(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> items, LoadResult<FileItem> result) {
                // Saving before setItems means the next view created starts from this list.
                FileCache.save(items);
                setItems(items);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // TaskManager is a shared singleton, so the box is re-read from it whenever the fragment
        // comes back to the foreground.
        updateCheckBoxState(TaskManager.getInstance());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Same refresh when a hidden fragment is shown again; nothing is done on hide.
        if (!hidden) {
            updateCheckBoxState(TaskManager.getInstance());
        }
    }

    public void setItems(List<FileItem> items) {
        // The adapter holds the flat list while originalItems holds the grouping, so the box can
        // be satisfied by whole-folder entries or by per-file entries.
        originalItems = FileTypeUtil.groupByFolder(items);
        itemAdapter.setItems(items);
        itemAdapter.notifyDataSetChanged();
        updateCheckBoxState(TaskManager.getInstance());

        // Example: 12 items gives "(12)"; null gives "(0)" and, like an empty list, switches to
        // the empty view.
        countText.setText("(" + (items == null ? 0 : items.size()) + ")");
        if (items == null || items.isEmpty()) {
            showEmptyState();
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyState() {
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemsChanged(TaskManager manager, int operation, List<TransferItem> items) {
        updateCheckBoxState(manager);
        // Marks every row changed, passing 1213 as the payload to the adapter's bind.
        itemAdapter.notifyItemRangeChanged(0, itemAdapter.getItemCount(), 1213);
    }

    /**
     * Checks the box in three tiers: every folder group in originalItems is selected; every shown
     * file is selected; or, after expanding selected folders into their files, every shown file id
     * is covered. Otherwise, including when TaskManager holds nothing, the box is cleared.
     */
    private void updateCheckBoxState(TaskManager manager) {
        if (manager.containsAllIds(originalItems)) {
            selectAllCheckBox.setChecked(true);
        } else {
            if (manager.containsAllIds(itemAdapter.getItems2())) {
                selectAllCheckBox.setChecked(true);
            } else if (originalItems != null && !manager.getItems().isEmpty()) {
                // The selected folders that match a group are swapped for their children in the
                // list getItems returned. Keys are then compared as sets. Example: one selected
                // folder with 3 children, and those 3 files shown, gives a checked box. An empty
                // shown list is never checked.
                List<FolderItem> selectedFolders = new ArrayList<>();
                List<TransferItem> selectedItems = manager.getItems();
                // Matching is by id only; a selected entry that is not a FolderItem stays in the
                // list as it is.
                for (FolderItem group : originalItems) {
                    for (TransferItem selected : selectedItems) {
                        if (selected instanceof FolderItem) {
                            if (selected.getId().equals(group.getId())) {
                                selectedFolders.add((FolderItem) selected);
                            }
                        }
                    }
                }
                // Replace the selected folders by their children
                selectedItems.removeAll(selectedFolders);
                itemAdapter.notifyDataSetChanged();

                List<FileItem> remainingChildren = new ArrayList<>();
                for (FolderItem folder : selectedFolders) {
                    for (FileItem item : folder.children) {
                        remainingChildren.add(item);
                    }
                }
                selectedItems.addAll(remainingChildren);
                itemAdapter.notifyDataSetChanged();

                // Ids go into sets, so order and duplicates do not affect the comparison.
                Set<String> selectedKeys = new HashSet<>();
                for (TransferItem selectedItem : selectedItems) {
                    selectedKeys.add(selectedItem.getId());
                }
                List<FileItem> shownItems = itemAdapter.getItems2();
                Set<String> shownKeys = new HashSet<>();
                if (shownItems != null) {
                    for (FileItem item : shownItems) {
                        shownKeys.add(item.getId());
                    }
                }
                selectAllCheckBox.setChecked(!shownKeys.isEmpty() && selectedKeys.containsAll(shownKeys));
            } else {
                selectAllCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the select-all box is wired to this listener.
        if (id == R.id.ls) {
            onSelectAllToggled((CheckBox) v);
        }
    }

    private void onSelectAllToggled(CheckBox checkBox) {
        // isChecked already holds the new state, because a CheckBox toggles before its click
        // listener runs.
        if (checkBox.isChecked()) {
            // The listener is off while folder entries are swapped for per-file selection, so
            // updateCheckBoxState does not run on intermediate states. addAll is called
            // after re-registering.
            TaskManager.getInstance().removeListener(this);
            if (originalItems != null) {
                List<FolderItem> heldFolders = new ArrayList<>();

                for (FolderItem group : originalItems) {
                    // Only groups that TaskManager still holds as a folder entry are collected;
                    // null lookups are skipped.
                    FolderItem heldFolder = TaskManager.getInstance().findFolder(group.getId(), 3);
                    if (heldFolder != null) {
                        heldFolders.add(heldFolder);
                    }
                }
                TaskManager.getInstance().removeAll(heldFolders);
            }
            // Clears any per-file entries for the shown files, so the addAll below starts with
            // none of them held.
            TaskManager.getInstance().removeAll(itemAdapter.getItems2());
            TaskManager.getInstance().addListener(this);
            // Adding after re-registering lets this one change reach onItemsChanged, which
            // rechecks the box and rebinds the rows.
            TaskManager.getInstance().addAll(itemAdapter.getItems2());
        } else {
            // Unchecking drops the matching folder entries and the shown files and adds nothing
            // back; other selections in TaskManager stay.
            if (originalItems != null) {
                List<FolderItem> heldFolders = new ArrayList<>();
                for (FolderItem group : originalItems) {
                    FolderItem heldFolder = TaskManager.getInstance().findFolder(group.getId(), 3);
                    if (heldFolder != null) {
                        heldFolders.add(heldFolder);
                    }
                }
                TaskManager.getInstance().removeAll(heldFolders);
            }
            TaskManager.getInstance().removeAll(itemAdapter.getItems2());
        }
    }

    /**
     * Adds nothing to MyLinearLayoutManager; the constructor only passes its arguments through.
     */
    static class ListLayoutManager extends MyLinearLayoutManager {

        public ListLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

    }
}
