/*
 * Shows video files grouped into expandable folder rows. When the view is created it registers
 * with the TaskManager, sets up the list and calls loadFiles. loadFiles shows any cached list at
 * once and then replaces it with the result of FileCategoryLoader.loadVideos, which is also
 * written back to FileCache. showFiles turns the flat file list into sorted folder rows and puts
 * folders in the storage root first. Tapping a folder row inserts or removes its children just
 * below it, and any TaskManager event rebinds every row.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FolderFileAdapter;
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

public class FileListFragment extends BaseFragment implements BaseRecyclerAdapter.ItemClickListener, TaskManager.TaskListener {
    private FolderFileAdapter adapter;
    private View emptyView;
    private LinearLayoutManager layoutManager;
    private List<FolderItem> fileList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.by, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.e4);
        // Registered here and removed in onDestroyView, so onItemsChanged only reaches the adapter
        // while this view exists.
        TaskManager.getInstance().addListener(this);
        RecyclerView rv = view.findViewById(R.id.kb);
        rv.setLayoutManager(layoutManager = new SafeLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rv.setAdapter(adapter = new FolderFileAdapter(this));
        adapter.setItemClickListener(this);
        loadFiles();
    }

    private void loadFiles() {
        // The cached list fills the screen while loadVideos runs. When a cache exists, showFiles
        // runs twice: once now and once from the callback with fresh items.
        if (FileCache.get() != null) {
            showFiles(FileCache.get());
        }
        new FileCategoryLoader().loadVideos(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> items, LoadResult<FileItem> loadResult) {
                // The cache is refreshed before display, so the next time this fragment is created
                // it starts from this result.
                FileCache.put(items);
                showFiles(items);
            }
        });
    }

    public void showFiles(List<FileItem> items) {
        List<FolderItem> categories = FileTypeUtil.groupByFolder(items);
        // Sorting happens before the storage-root split below, so each of the two groups keeps
        // this sorted order.
        FileTypeUtil.sortItems(2, categories);
        ArrayList<FolderItem> toInsert = new ArrayList<>();
        // Moves the storage-root folders to the front, keeping their relative order. For example,
        // sorted [A, R1, B, R2], with R1 and R2 in the root, becomes [R1, R2, A, B].
        for (FolderItem category : categories) {
            if (StoragePaths.isInStorageRoot(category.getPath())) {
                toInsert.add(category);
            }
        }
        // removeAll matches by equals, so any folder equal to a root folder is taken out of the
        // tail too.
        categories.removeAll(toInsert);
        categories.addAll(0, toInsert);
        fileList = new ArrayList<>();
        fileList.addAll(categories);
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();

        // The empty view is shown when there are no items and hidden again once items arrive.
        if (items == null || items.isEmpty()) {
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
        // Expanding and collapsing change the adapter's own row list in place, then redraw
        // everything.
        List<Object> rows = adapter.getItems2();
        Object item = adapter.getItem(position);
        if (item instanceof FolderItem) {
            FolderItem category = (FolderItem) item;
            // The expanded flag on the folder is the only record of whether its children are in
            // the list. Child rows are not FolderItem, so tapping them does nothing here.
            if (category.expanded) {
                rows.removeAll(category.children);
                category.expanded = false;
                adapter.notifyDataSetChanged();
            } else {
                // Children go directly after the tapped folder. For example, tapping the row at
                // position 3 inserts its children starting at position 4.
                rows.addAll(position + 1, category.children);
                category.expanded = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemsChanged(TaskManager source, int event, List<TransferItem> transferItems) {
        // Neither event nor transferItems is read. Every change marks all rows changed, passing
        // 1213 as the payload.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    /**
     * Only forwards its constructor arguments to MyLinearLayoutManager.
     */
    static class SafeLinearLayoutManager extends MyLinearLayoutManager {
        public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }
}
