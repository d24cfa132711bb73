/*
 * Lists history records of received files under day headers and supports deleting them through a
 * multi-select action mode. reloadData reads matching records on a background thread,
 * groupFilesByDate drops records whose file is gone and builds header-plus-items rows with the
 * newest day first, and the main thread then hands those rows to the adapter and updates the empty
 * view. The action-mode callback tints the status bar while selection is active and restores the
 * saved color afterwards. deleteFiles asks for confirmation, deletes in the background, then ends
 * selection and reloads.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.TransferListAdapter2;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.FileInfo2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.transfer.SizeFormatter;
import app.transfer.DateUtil;
import app.transfer.TransferRecordDao;

public class HistoryListFragment3 extends ActionBarFragment implements ActionModeHost {
    /**
     * Created in onViewCreated. reloadData, trackMultiSelect and the deletion callback dereference
     * it without a check, so they rely on the view having been created.
     */
    public TransferListAdapter2 adapter;
    private View emptyView;

    /**
     * Written in onPrepareActionMode and written back to the window in onDestroyActionMode.
     */
    int savedStatusBarColor;

    @Override
    public ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.a, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Two inflated items are hidden, leaving the delete item as the action handled in
                // onActionItemClicked.
                menu.findItem(R.id.m9).setVisible(false);
                menu.findItem(R.id.lx).setVisible(false);
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Only the delete item does anything, but every item id returns true, so all
                // clicks count as handled.
                switch (item.getItemId()) {
                    case R.id.dd:
                        deleteFiles(adapter.getSelectedItems());
                        return true;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                // The adapter may be null if the mode ends before the view was set up. In that
                // case only the status bar and slide state are restored.
                if (adapter != null) {
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                }
                // Undoes the disableSlide call made in trackMultiSelect.
                exitSelectionMode();
            }
        };
    }

    /**
     * A null or empty list returns without showing the dialog. Only entries whose file
     * deleteFile removes get a media rescan of their path and lose their record row. The rest are
     * left untouched.
     */
    public void deleteFiles(final List<FileInfo2> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // The application context is taken now, on the main thread, so the background media scan
        // does not need getContext() after the dialog closes.
        final Context appContext = getContext().getApplicationContext();
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.cd)
            .setMessage(R.string.cb)
            .setNegativeButton(R.string.b2, null)
            .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Record deletion and the rescan run off the main thread. The adapter and
                    // action mode are only touched in the runOnMainThread block.
                    App.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<FileInfo2> toRemove = new ArrayList<>();
                            for (FileInfo2 fileInfo : files) {
                                File file = new File(fileInfo.path);
                                if (SizeFormatter.deleteFile(file)) {
                                    MediaScannerConnection.scanFile(appContext, new String[]{fileInfo.path}, null, null);
                                    // The history row is removed by its stored path, so every
                                    // record with that path goes, not just this entry.
                                    new TransferRecordDao().deleteByColumn("_path", fileInfo.path);
                                    toRemove.add(fileInfo);
                                }
                            }
                            App.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is rebuilt from the database rather than edited
                                    // locally, so day headers with no remaining files disappear.
                                    finishActionMode();
                                    adapter.clearSelection();
                                    reloadData();
                                }
                            });
                        }
                    });
                }
            }).show();
    }

    public void updateSelectedCount(int count) {
        // The title is built from the string resource e with the count, and the delete item is
        // enabled only when count is greater than zero. For example, 0 selected gives a disabled
        // delete.
        setActionTitle(getString(R.string.e, count));
        setActionItemsEnabled(count);
    }

    private void setActionItemsEnabled(int selectedCount) {
        // actionMode is null outside selection, and then only the title is set.
        if (actionMode != null) {
            actionMode.getMenu().findItem(R.id.dd).setEnabled(selectedCount > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // When hosted by HistoryActivity, this fragment is registered as one of its back handlers
        // before the layout is inflated.
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).addBackHandler(this);
        }
        return inflater.inflate(R.layout.ez, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.e3);
        RecyclerView recyclerView = view.findViewById(R.id.kb);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.bj);
        divider.setDrawable(drawable);//添加Recycler Item分割线样式
        recyclerView.addItemDecoration(divider);

        recyclerView.setAdapter(adapter = new TransferListAdapter2(this));

        // The first load starts as soon as the adapter exists. Until the main-thread block runs,
        // the list and empty view keep their layout state.
        reloadData();
    }

    public void reloadData() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // AND binds tighter than OR, so a row matches any of the three (_state, _type)
                // pairs. For example, _state=-1 with _type 2 matches. All three pairs share
                // _type 2, the received records (1 is sent).
                List<FileInfo2> records = new TransferRecordDao().queryWhere("_state=? and _type=? or _state=? and _type=? or _state=? and _type=?",
                        new String[]{"-2", "2", "-1", "2", "-3", "2"});

                // Grouping also runs on the background thread because it checks File.exists for
                // each record. If the query returned null, rows is null, and updateEmptyState
                // treats that as empty.
                final ArrayList<Object> rows = groupFilesByDate(records);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(rows);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    public void refresh() {
        reloadData();
    }

    @Override
    public void trackMultiSelect() {
        super.trackMultiSelect();
        // Only when the adapter is not yet in selection mode is it given select(null) and redrawn.
        // The slide is disabled in every case, until exitSelectionMode re-enables it.
        if (!adapter.isSelectionMode()) {
            adapter.select(null);
            adapter.notifyDataSetChanged();
        }
        FragmentActivity act = getActivity();
        if (act instanceof HistoryActivity) {
            ((HistoryActivity) act).disableSlide();
        }
    }

    public void exitSelectionMode() {
        FragmentActivity act = getActivity();
        if (act instanceof HistoryActivity) {
            ((HistoryActivity) act).enableSlide();
        }
    }

    public void updateEmptyState() {
        // Null adapter, null rows and zero rows all count as empty. The select control is hidden
        // whenever there is nothing to select.
        boolean isEmpty = (adapter == null || adapter.getItems2() == null || adapter.getItems2().isEmpty());
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        setSelectHidden(isEmpty);
    }

    public ArrayList<Object> groupFilesByDate(List<FileInfo2> items) {
        // A null list gives null rather than an empty list, and callers must allow for that.
        if (items == null) {
            return null;
        }
        HashMap<Long, ArrayList<FileInfo2>> fileMap = new HashMap<>();
        Iterator<FileInfo2> iterator = items.iterator();
        while (iterator.hasNext()) {
            FileInfo2 fileInfo = iterator.next();
            // Records whose file no longer exists are skipped, so a day whose files are all gone
            // gets no header.
            if (new File(fileInfo.path).exists()) {
                // The key is the start of the record's day, so all records from one day share an
                // entry. Within a day, records keep their query order.
                Long date = DateUtil.getDayStart(fileInfo.date);
                if (fileMap.containsKey(date)) {
                    fileMap.get(date).add(fileInfo);
                } else {
                    ArrayList<FileInfo2> files = new ArrayList<>();
                    files.add(fileInfo);
                    fileMap.put(date, files);
                }
            }
        }
        ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>> entries = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : fileMap.entrySet()) {
            entries.add(entry);
        }
        // reverseOrder of an ascending key comparison puts the newest day first. For example, day
        // keys 100, 300 and 200 come out as 300, 200, 100.
        Collections.sort(entries, Collections.<Map.Entry<Long, ArrayList<FileInfo2>>>reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
            @Override
            public int compare(Map.Entry<Long, ArrayList<FileInfo2>> o1, Map.Entry<Long, ArrayList<FileInfo2>> o2) {
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1 == o2) {
                    return 0;
                }
                if (o1.getKey() < o2.getKey()) {
                    return -1;
                } else if (o1.getKey() > o2.getKey()) {
                    return 1;
                }
                return 0;
            }
        }));

        // Each day contributes one DateGroup header followed by its files. The header's items
        // holds that same list.
        ArrayList<Object> rows = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : entries) {
            DateGroup dateGroup = new DateGroup();
            dateGroup.date = entry.getKey();
            dateGroup.items = entry.getValue();
            rows.add(dateGroup);
            rows.addAll(entry.getValue());
        }
        return rows;
    }
}
