/*
 * Lists the files returned by FileCategoryLoader.loadMusic, grouped into folder rows that expand
 * in place to show their files. onViewCreated sets up the RecyclerView and adapter, then loadItems
 * shows any list already held in FileCache and replaces it when the loader calls back, caching the
 * new result. showItems groups, sorts and reorders the rows before passing them to the adapter.
 * onItemClick then edits the adapter's row list directly to insert or remove a folder's children.
 * The fragment stays registered with the TaskManager singleton from onViewCreated to
 * onDestroyView, so transfer changes rebind the visible rows.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FolderFileAdapter2;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.adapter.MyLinearLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.util.ArrayList;
import java.util.List;

import app.transfer.FileCategoryLoader;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.FileCache;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.FileTypeUtil;
import app.transfer.StoragePaths;

public class AppListFragment extends BaseFragment implements BaseRecyclerAdapter.ItemClickListener, TaskManager.TaskListener {

    /**
     * Passes its arguments straight to MyLinearLayoutManager and adds no behaviour of its own.
     */
    static class ListLayoutManager extends MyLinearLayoutManager {

        public ListLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }

    private LinearLayoutManager layoutManager;
    private FolderFileAdapter2<FolderItem> adapter;
    /**
     * Holds the last grouped and ordered folder list, built in showItems as a separate ArrayList,
     * so later edits to the local list passed to the adapter do not change it.
     */
    private List<FolderItem> items;
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.by, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onViewCreated, so TaskManager stops calling onItemsChanged
        // on an adapter whose view is gone.
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.e4);
         // This registration is undone in onDestroyView; without that, the singleton would keep
         // calling back into this fragment.
         TaskManager.getInstance().addListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.kb);
        recyclerView.setLayoutManager(layoutManager = new ListLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter = new FolderFileAdapter2<>(this));
        adapter.setItemClickListener(this);
        // Runs after the adapter and emptyView are assigned, because showItems writes to both.
        loadItems();
    }

    // Shows the cached list first, then reloads it
    private void loadItems() {
        // A cached list is shown at once; the loader result below later overwrites both the cache
        // and the rows.
        if (FileCache.getCachedList() != null) {
            showItems( FileCache.getCachedList());
        }
        FileCategoryLoader loader = new FileCategoryLoader();
        loader.loadMusic(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> fileInfos, LoadResult<FileItem> result) {
                FileCache.setCachedList( fileInfos);
                showItems( fileInfos);
            }
        });
    }

    public void showItems(List<FileItem> list) {
        List<FolderItem> items = FileTypeUtil.groupByFolder( list);
        // Sorting happens before the root-folder pass, so folders keep this sorted order inside
        // both groups. Example: sorted [A, R1, B, R2], with R1 and R2 in the storage root, becomes
        // [R1, R2, A, B].
        FileTypeUtil.sortItems( 2, items);
        // Folders in the storage root are moved to the top
        List<FolderItem> rootFolders = new ArrayList<>();
        for (FolderItem item: items) {
            if (StoragePaths.isInStorageRoot(item.getPath())) {
                rootFolders.add(item);
            }
        }
        items.removeAll(rootFolders);
        items.addAll(0, rootFolders);
        this.items = new ArrayList<FolderItem>();
        this.items.addAll(items);
        adapter.setItems(items);
        // Uses a full refresh because the number and order of rows can change completely.
        adapter.notifyDataSetChanged();
        // Null or empty input shows the empty view; any other input hides it.
        if (list == null || list.isEmpty()) {
            showEmptyView();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The list returned by getItems2 is edited in place; the notify calls below make the
        // RecyclerView show the change.
        List rows = adapter.getItems2();
        Object item = adapter.getItem(position);
        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            // expanded records whether the children are currently in the row list, so each click
            // switches between inserting and removing them.
            if (folderItem.expanded) {
                // removeAll drops every row equal to any of the children, wherever that row sits.
                rows.removeAll(folderItem.children);
                folderItem.expanded = false;
                adapter.notifyDataSetChanged();
            } else {
                // Children go straight after the folder row. Example: a folder at position 3 with
                // two children puts them at 4 and 5 and moves every later row down by two.
                rows.addAll(position + 1, folderItem.children);
                folderItem.expanded = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemsChanged(TaskManager taskManager, int state, List<TransferItem> taskItems) {
        // Rebinds every row with a payload instead of reloading the list; the task state and items
        // passed in are not used here.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

   
}
