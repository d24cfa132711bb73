/*
 * Shows file items in a four-column grid, with a count label and a select-all box tied to the
 * shared TaskManager selection. A cached list from FileCache is shown at once;
 * FileCategoryLoader.loadApks then runs, and its result is cached and displayed if the fragment is
 * still active. The fragment listens to TaskManager from onViewCreated until onDestroyView, and
 * each change re-syncs the select-all box and rebinds the rows with a payload. A null or empty
 * list switches to the empty view.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.FileAdapter;
import com.Game.Share.File.Transfer.adapter.MyGridLayoutManager;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.util.List;

import app.transfer.FileCategoryLoader;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.FileCache;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

/**
 * 文件
 */

public class FileSelectFragment2 extends BaseFragment implements View.OnClickListener, TaskManager.TaskListener {
    /**
     * Shows the item count in parentheses, "(0)" for a null list.
     */
    private TextView countText;
    /**
     * Checked only when TaskManager holds every item the adapter shows; updateSelectAll is the
     * only code here that sets it.
     */
    private CheckBox selectAllBox;
    private FileAdapter fileAdapter;
    /**
     * Visible while loading and hidden when the loader's callback runs.
     */
    public View loadingView;
    private GridLayoutManager gridLayoutManager;
    private View emptyView;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ey, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener in onViewCreated so TaskManager stops calling a fragment that
        // has no view.
        TaskManager.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.jc);
        RecyclerView rv = view.findViewById(R.id.kb);
        gridLayoutManager = new ColumnGridLayoutManager(view.getContext(), 4, MyGridLayoutManager.VERTICAL, false);
        rv.setLayoutManager(gridLayoutManager);
        fileAdapter = new FileAdapter(this);
        rv.setAdapter(fileAdapter);
        ((TextView) view.findViewById(R.id.oi)).setText(R.string.fg);
        countText = view.findViewById(R.id.ct);
        //全选
        selectAllBox = view.findViewById(R.id.ls);
        selectAllBox.setOnClickListener(this);
        TaskManager.getInstance().addListener(this);

        emptyView = view.findViewById(R.id.e4);
        contentView = view.findViewById(R.id.op);

        // Cached results fill the grid right away; loadFiles still reloads and then replaces them.
        if (FileCache.getCachedFiles() != null) {
            showFiles(FileCache.getCachedFiles());
        }

        loadFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the box with TaskManager whenever the fragment resumes or is shown again.
        updateSelectAll(fileAdapter.getItems2());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateSelectAll(fileAdapter.getItems2());
        }
    }

    private void loadFiles() {
        loadingView.setVisibility(View.VISIBLE);
        FileCategoryLoader loader = new FileCategoryLoader();
        // The callback caches the list even when the fragment is no longer active; only the
        // display step is skipped then.
        loader.loadApks(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> list, LoadResult<FileItem> result) {
                // onFilesLoaded is an empty hook, called before the list is cached or shown.
                onFilesLoaded(list);
                loadingView.setVisibility(View.GONE);
                FileCache.setCachedFiles(list);
                if (isFragmentActive()) {
                    showFiles(list);
                }
            }
        });
    }

    public void showFiles(List<FileItem> items) {
        fileAdapter.setItems(items);
        fileAdapter.notifyDataSetChanged();
        updateSelectAll(items);
        // A null or empty list shows the empty view and hides the grid; otherwise the reverse
        // happens.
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

    public void onFilesLoaded(List<FileItem> items) {

    }

    @Override
    public void onItemsChanged(TaskManager manager, int act, List<TransferItem> list) {
        updateSelectAll(fileAdapter.getItems2());
        // Instead of a full data set change, every row is rebound with the Integer payload 1213.
        fileAdapter.notifyItemRangeChanged(0,
                fileAdapter.getItemCount(), Integer.valueOf(1213));
    }

    private void updateSelectAll(List<FileItem> list) {
        // The whole adapter list is checked, so a single unselected item leaves the box unchecked.
        boolean isSelectedAll = TaskManager.getInstance().containsAllIds(list);
        selectAllBox.setChecked(isSelectedAll);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ls) {
            onSelectAllClicked((CheckBox) v);
        }
    }

    private void onSelectAllClicked(CheckBox checkBox) {
        // isChecked already reflects the new state at click time. The deselect runs with the
        // listener detached so clearing does not re-sync the box mid-click; it is re-attached
        // before addAll so that step refreshes the view.
        if (checkBox.isChecked()) {
            TaskManager.getInstance().removeListener(this);
            TaskManager.getInstance().removeAll(fileAdapter.getItems2());
            TaskManager.getInstance().addListener(this);

            TaskManager.getInstance().addAll(fileAdapter.getItems2());
        } else {
            // Unchecking removes every shown item from the selection; the listener stays attached,
            // so the box is re-synced.
            TaskManager.getInstance().removeAll(fileAdapter.getItems2());
        }
    }

    /**
     * Passes its arguments through to MyGridLayoutManager unchanged; it is built here with a span
     * count of 4.
     */
    static class ColumnGridLayoutManager extends MyGridLayoutManager {

        public ColumnGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
