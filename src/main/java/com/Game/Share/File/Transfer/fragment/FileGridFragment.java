/*
 * Shows images grouped by folder in a three-column grid, where each folder row fills the whole
 * width and can be expanded to list its files below it. loadFileList shows any cached list at
 * once, then loads images through FileCategoryLoader, stores the result in FileCache and shows it
 * again. showFiles groups and sorts the folders, moves storage-root and screenshot folders to the
 * top, and sets the empty view. Folder clicks expand or collapse the folder by editing the
 * adapter's row list in place.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FolderItemAdapter;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.adapter.MyGridLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.util.ArrayList;
import java.util.List;

import app.transfer.FileCache;
import app.transfer.FileCategoryLoader;
import app.transfer.FileTypeUtil;
import app.transfer.GridSpacingDecoration2;
import app.transfer.DensityUtil;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.StoragePaths;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

public class FileGridFragment extends BaseFragment implements BaseRecyclerAdapter.ItemClickListener, TaskManager.TaskListener {

    private RecyclerView recyclerView;
    public FolderItemAdapter gridAdapter;
    private GridLayoutManager gridLayoutManager;
    private ArrayList<FolderItem> folderItems;
    private View emptyView;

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
        this.emptyView = view.findViewById(R.id.e4);

        TaskManager.getInstance().addListener(this);

        this.recyclerView = view.findViewById(R.id.kb);
        // Spacing is 20dp and the third value is 6dp, both in pixels. For example, at a density
        // where 1dp is 3px, these are 60px and 18px.
        int onePx = DensityUtil.dpToPx(getActivity(), 1.0F);
        int itemSpacing = onePx * 20;
        this.recyclerView.addItemDecoration(new GridSpacingDecoration2(itemSpacing, itemSpacing, onePx * 6));

        // 3 columns, vertical.
        this.gridLayoutManager = new FileGridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false);
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Folder headers take the full row
                if (gridAdapter != null) {
                    // A file takes one of three columns. A value of 0 is returned only before the
                    // adapter is assigned below.
                    return (gridAdapter.getItem(position) instanceof FolderItem) ? 3 : 1;
                }
                return 0;
            }
        });
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.gridAdapter = new FolderItemAdapter(this);
        this.recyclerView.setAdapter(this.gridAdapter);
        this.gridAdapter.setItemClickListener(this);

        loadFileList();
    }

    private void loadFileList() {
        // The cached list is drawn at once and then replaced when the fresh load arrives, so
        // showFiles can run twice for one view.
        if (FileCache.getCache() != null) {
            showFiles(FileCache.getCache());
        }
        new FileCategoryLoader().loadImages(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> list, LoadResult<FileItem> result) {
                FileCache.setCache(list);
                showFiles(list);
            }
        });
    }

    /**
     * Example: sorted folders [A, R, S], where R sits in the storage root and S is a screenshot
     * folder. After the first move they become [R, A, S], and after the second [S, R, A]. A folder
     * in both groups ends up in the screenshot group.
     */
    public void showFiles(List<FileItem> list) {
        List folders = FileTypeUtil.groupByFolder(list);
        FileTypeUtil.sortItems(2, folders);
        ArrayList rootFolders = new ArrayList();
        ArrayList screenshotFolders = new ArrayList();
        for (FolderItem folder : (List<FolderItem>) folders) {
            if (StoragePaths.isInStorageRoot(folder.getPath())) {
                rootFolders.add(folder);
            }
            if (StoragePaths.isScreenshotDir(folder.getPath())) {
                screenshotFolders.add(folder);
            }
        }
        // Move the matching folders to the top, the second group ending up first
        folders.removeAll(rootFolders);
        folders.addAll(0, rootFolders);
        folders.removeAll(screenshotFolders);
        folders.addAll(0, screenshotFolders);
        this.folderItems = new ArrayList<>();
        this.folderItems.addAll(folders);
        gridAdapter.setItems(folders);
        gridAdapter.notifyDataSetChanged();
        // The empty view is shown for a null or empty load and hidden otherwise.
        if (list == null || list.isEmpty()) {
            showEmptyView();
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        this.emptyView.setVisibility(View.VISIBLE);
    }



    /**
     * Example: a collapsed folder at position 2 with four files inserts them at positions 3 to 6.
     * Collapsing removes them again by equality wherever they sit. Clicks on file rows do nothing
     * here.
     */
    @Override
    public void onItemClick(View view, int position) {
        List rows = this.gridAdapter.getItems2();
        Object item = this.gridAdapter.getItem(position);
        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            // Toggle the folder: collapse removes its children, expand inserts them after it
            if (folderItem.expanded) {
                rows.removeAll(folderItem.children);
                folderItem.expanded = false;
                this.gridAdapter.notifyDataSetChanged();
                return;
            }
            rows.addAll(position + 1, folderItem.children);
            folderItem.expanded = true;
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemsChanged(TaskManager taskManager, int state, List<TransferItem> data) {
        // Payload 1213 asks the adapter to rebind every row partially after a transfer change.
        gridAdapter.notifyItemRangeChanged(0, gridAdapter.getItemCount(), 1213);
    }


    static class FileGridLayoutManager extends MyGridLayoutManager {
        public FileGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
