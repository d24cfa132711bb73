/*
 * Lists the device's music files and lets the user add all of them to the shared TaskManager
 * selection with one check box. onViewCreated shows the FileCache copy right away if there is one,
 * then starts FileCategoryLoader.loadMusic, whose result replaces the cache and the list through
 * setFiles. The fragment is a TaskManager listener from onViewCreated to onDestroyView, so
 * selection changes refresh the row check boxes and recompute the select-all box in
 * updateSelectAll; onResume and onHiddenChanged recompute it too. groups, the files grouped by
 * folder, lets a selected folder count as selecting its files.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FileAdapter2;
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

public class FileListFragment3 extends BaseFragment implements View.OnClickListener, TaskManager.TaskListener {
    private LinearLayoutManager layoutManager;
    private FileAdapter2 adapter;
    private TextView countText;
    /**
     * Folder groups of the current files, built in setFiles; null until the first list arrives,
     * which updateSelectAll and onCheckBoxClicked check for.
     */
    private List<FolderItem> groups;
    private AppCompatCheckBox selectAllCheckBox;
    private View emptyView, listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ey, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.oi)).setText(R.string.id);
        countText = view.findViewById(R.id.ct);

        RecyclerView rv = view.findViewById(R.id.kb);
        layoutManager = new WrapLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rv.setLayoutManager(layoutManager);

        adapter = new FileAdapter2(this);
        rv.setAdapter(adapter);

        emptyView = view.findViewById(R.id.e4);
        listView = view.findViewById(R.id.op);
        selectAllCheckBox = view.findViewById(R.id.ls);
        selectAllCheckBox.setOnClickListener(this);

        TaskManager.getInstance().addListener(this);

        // Cached files give an immediate list; the loader result below replaces them and refreshes
        // the cache.
        if (FileCache.getMusic() != null) {
            setFiles(FileCache.getMusic());
        }

        FileCategoryLoader loader = new FileCategoryLoader();
        loader.loadMusic(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> files, LoadResult<FileItem> loadResult) {
                FileCache.setMusic(files);
                setFiles(files);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // selectall
        updateSelectAll(TaskManager.getInstance());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateSelectAll(TaskManager.getInstance());
        }
    }

    /**
     * The adapter gets its items before updateSelectAll runs, because that method compares the
     * selection with adapter.getItems2(). A null list shows "(0)" and the empty view.
     */
    public void setFiles(List<FileItem> items) {
        groups = FileTypeUtil.groupByFolder(items);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        // count
        countText.setText("(" + (items == null ? 0 : items.size()) + ")");

        // selectall
        updateSelectAll(TaskManager.getInstance());
        if (items == null || items.isEmpty()) {
            showEmpty();
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void showEmpty() {
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Called by TaskManager on selection changes; the range update passes a payload object across
     * every row, which RecyclerView hands to the adapter's payload-aware bind instead of a full
     * rebind.
     */
    @Override
    public void onItemsChanged(TaskManager tm, int action, List<TransferItem> items) {
        // select all
        updateSelectAll(tm);

        // render checkbox
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    // select all
    private void updateSelectAll(TaskManager tm) {
        // Cases in order: if all folder groups are selected, or all listed files are selected, the
        // box is checked. Otherwise, when groups are known and the selection is non-empty, folder
        // entries in the selection that match a group are swapped for their children, and the box
        // is checked only if every listed file id is then among the selected ids. In every other
        // case it is cleared.
        boolean select;
        if (tm.containsAllIds(groups)) {
            selectAllCheckBox.setChecked(true);
        } else if (tm.containsAllIds(adapter.getItems2())) {
            selectAllCheckBox.setChecked(true);
        } else if (groups != null && !tm.getItems().isEmpty()) {
            List<FolderItem> selectedGroups = new ArrayList<>();
            List<TransferItem> selectedItems = tm.getItems();
            for (FolderItem group : groups) {
                for (TransferItem selectItem : selectedItems) {
                    if (selectItem instanceof FolderItem) {
                        if (selectItem.getId().equals(group.getId())) {
                            selectedGroups.add((FolderItem) selectItem);
                        }
                    }
                }
            }

            // The swap edits the list returned by getItems() in place. E.g. files a and b are in
            // folder F1 and c is in F2, with F1 and c selected: F1 is replaced by a and b, the ids
            // become {a, b, c}, every listed id is present, and the box is checked.
            selectedItems.removeAll(selectedGroups);

            adapter.notifyDataSetChanged();
            List<FileItem> files = new ArrayList<>();
            for (FolderItem group : selectedGroups) {
                files.addAll(group.children);
            }
            selectedItems.addAll(files);
            adapter.notifyDataSetChanged();

            Set<String> selectedKeys = new HashSet<>();
            for (TransferItem selectedItem : selectedItems) {
                selectedKeys.add(selectedItem.getId());
            }

            List<FileItem> items = adapter.getItems2();
            Set<String> listedKeys = new HashSet<>();
            if (items != null) {
                for (FileItem item : items) {
                    listedKeys.add(item.getId());
                }
            }
            // An empty list never counts as fully selected, even though containsAll on an empty
            // set would be true.
            if (listedKeys.isEmpty()) {
                select = false;
            } else {
                select = selectedKeys.containsAll(listedKeys);
            }
            selectAllCheckBox.setChecked(select);
        } else {
            selectAllCheckBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ls) {
            onCheckBoxClicked((CheckBox) v);
        }
    }

    /**
     * The check box has already toggled when the click arrives, so isChecked() is the new state:
     * checked selects every listed file, unchecked deselects them.
     */
    private void onCheckBoxClicked(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            // stop listening while the selection is rebuilt
            TaskManager.getInstance().removeListener(this);

            if (groups != null) {
                List<FolderItem> heldFolders = new ArrayList<>();
                for (FolderItem group : groups) {
                    // Looks up the folder entry of each group in TaskManager with type 4. The
                    // entries found are removed before the selection is replaced.
                    FolderItem heldFolder = TaskManager.getInstance().findFolder(group.getId(), 4);
                    if (heldFolder != null) {
                        heldFolders.add(heldFolder);
                    }
                }

                // Folder entries are dropped so the selection holds these files as single entries
                // rather than through their folders.
                TaskManager.getInstance().removeAll(heldFolders);
            }

            TaskManager.getInstance().removeAll(adapter.getItems2());

            // add listener
            TaskManager.getInstance().addListener(this);

            // The listener is back before addAll, so this fragment is unregistered only while the
            // removals above run.
            TaskManager.getInstance().addAll(adapter.getItems2());
        } else {
            // Unchecking removes the folder entries of these groups as well, so no file stays
            // selected through its folder.
            if (groups != null) {
                List<FolderItem> heldFolders = new ArrayList<>();
                for (FolderItem group : groups) {
                    FolderItem heldFolder = TaskManager.getInstance().findFolder(group.getId(), 4);
                    if (heldFolder != null) {
                        heldFolders.add(heldFolder);
                    }
                }
                TaskManager.getInstance().removeAll(heldFolders);

            }
            // Both branches remove the listed files. Only the checked branch then adds them
            // back, one entry per file.
            TaskManager.getInstance().removeAll(adapter.getItems2());
        }
    }

    /**
     * Passes its arguments straight to MyLinearLayoutManager and adds no behaviour of its own.
     */
    static class WrapLinearLayoutManager extends MyLinearLayoutManager {
        public WrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
