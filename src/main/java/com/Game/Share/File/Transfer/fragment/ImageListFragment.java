/*
 * Shows installed apps from FileCategoryLoader in a four-column grid, with a select-all checkbox
 * kept in step with the shared TaskManager selection. Any list cached by FileCache.getApks is
 * shown first. A fresh load then runs with a loading indicator visible; it saves its result to the
 * cache and replaces the list if the fragment is still active. The fragment listens to TaskManager
 * from view creation to view destruction, recomputing the checkbox and rebinding the grid on each
 * change. Toggling the checkbox adds or removes all listed apps from the selection.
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
import com.Game.Share.File.Transfer.adapter.FileSelectAdapter;
import com.Game.Share.File.Transfer.adapter.MyGridLayoutManager;
import com.Game.Share.File.Transfer.bean.FileInfo;

import java.util.List;

import app.transfer.FileCache;
import app.transfer.FileCategoryLoader;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

public class ImageListFragment extends BaseFragment implements View.OnClickListener, TaskManager.TaskListener {
    /**
     * Visible only from the start of loadImages until its callback runs.
     */
    public View loadingView;

    private View contentView;
    private View emptyView;
    private GridLayoutManager layoutManager;

    private FileSelectAdapter adapter;
    private TextView countText;

    private CheckBox selectAllCheckBox;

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

        loadingView = view.findViewById(R.id.jc);

        RecyclerView recyclerView = view.findViewById(R.id.kb);
        layoutManager = new ImageGridLayoutManager(view.getContext(), 4, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileSelectAdapter(this);
        recyclerView.setAdapter(adapter);

        TextView titleView = view.findViewById(R.id.oi);
        titleView.setText(R.string.ar);
        countText = view.findViewById(R.id.ct);

        selectAllCheckBox = view.findViewById(R.id.ls);
        selectAllCheckBox.setOnClickListener(this);

        TaskManager.getInstance().addListener(this);

        emptyView = view.findViewById(R.id.e4);
        contentView = view.findViewById(R.id.op);

        if (FileCache.getApks() != null) {
            setItems(FileCache.getApks());
        }

        loadImages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The selection may change while paused, so the checkbox is recomputed from the adapter's
        // items on return.
        updateSelectAllState(adapter.getItems2());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateSelectAllState(adapter.getItems2());
        }
    }

    private void loadImages() {
        loadingView.setVisibility(View.VISIBLE);
        // The callback hides the indicator and caches the result even when the fragment is no
        // longer active; only the list update is skipped then.
        new FileCategoryLoader().loadInstalledApps(new LoadCallback<FileInfo>() {
            @Override
            public void onLoaded(List<FileInfo> fileInfos, LoadResult<FileInfo> result) {
                loadingView.setVisibility(View.GONE);

                // 写入缓存
                FileCache.saveInstalledApps(fileInfos);

                if (isFragmentActive()) {
                    setItems(fileInfos);
                }
            }
        });
    }

    /**
     * Updates the adapter, count, checkbox and visibility together on the calling thread; a null
     * or empty list shows the empty view with the count "(0)".
     */
    public void setItems(List<FileInfo> list) {
        adapter.setItems(list);
        adapter.notifyDataSetChanged();

        countText.setText("(" + (list == null ? 0 : list.size()) + ")");

        updateSelectAllState(list);

        if (list == null || list.isEmpty()) {
            showEmptyView();
        } else {
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void updateSelectAllState(List<FileInfo> list) {
        // Checked only when TaskManager holds every item's id, as containsAllIds reports.
        boolean isAll = TaskManager.getInstance().containsAllIds(list);
        selectAllCheckBox.setChecked(isAll);
    }

    private void showEmptyView() {
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemsChanged(TaskManager taskManager, int operate, List<TransferItem> list) {
        updateSelectAllState(adapter.getItems2());
        // Passing a payload sends every position through RecyclerView's payload-aware bind rather
        // than a full rebind.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1213);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ls) {
            onSelectAllToggled((CheckBox) v);
        }
    }

    private void onSelectAllToggled(CheckBox checkBox) {
        // The click has already flipped the box. When it is checked, the listener is detached
        // during removeAll so that callback cannot uncheck it, then reattached so the addAll
        // callback refreshes the view.
        if (checkBox.isChecked()) {
            TaskManager.getInstance().removeListener(this);
            TaskManager.getInstance().removeAll(adapter.getItems2());
            TaskManager.getInstance().addListener(this);
            TaskManager.getInstance().addAll(adapter.getItems2());
        } else {
            // Deselection keeps the listener attached, so the resulting callback unchecks the box
            // and rebinds the grid.
            TaskManager.getInstance().removeAll(adapter.getItems2());
        }
    }

    /**
     * Passes its arguments unchanged to MyGridLayoutManager.
     */
    static class ImageGridLayoutManager extends MyGridLayoutManager {

        public ImageGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }
    }
}
