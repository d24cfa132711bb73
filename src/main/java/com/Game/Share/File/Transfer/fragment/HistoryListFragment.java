/*
 * Shows the history of finished transfers as a list grouped by day and lets the user open, send,
 * share, delete or forget the listed files. Records are queried from TransferRecordDao on a
 * background thread, turned into typed rows by buildGroupedItems, then handed to the adapter on
 * the main thread, after which updateEmptyState syncs the empty view and the parent tab. The
 * fragment registers with a HistoryActivity host so that a change made in one list reloads the
 * others. It reports selection, multi-select and empty state to a TransferTabFragment parent.
 */
package com.Game.Share.File.Transfer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.HistoryAdapter4;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.GroupHeader;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FileInfo2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.transfer.HotspotManager;
import app.transfer.WifiHelper;
import app.transfer.TransferRecordDao;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.ScanActivityChooser;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.AppSettingsUtil;
import app.transfer.DateUtil;

/**
 * Receives host updates through onUpdate and row clicks through onItemClick; the adapter it
 * creates holds the rows and the current selection.
 */
public class HistoryListFragment extends BaseFragment implements HistoryActivity.UpdateListener, BaseRecyclerAdapter.ItemClickListener {
    /**
     * Read from the "type" argument in onViewCreated; 2 picks the mixed query in loadData, and
     * notifySelectionChanged tells the parent whether it equals 1.
     */
    public int type;

    /**
     * When false, the next onUpdate skips its reload once and then resets this to true.
     */
    private boolean needRefresh = true;

    /**
     * Set to false just before this fragment notifies the host itself, since it reloads on its own
     * right after.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    HistoryAdapter4 adapter;

    private View emptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Joining the host's listener list here lets notifyHostChanged from any sibling list reach
        // onUpdate.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity)
            ((HistoryActivity) activity).addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Leaves the host's listener list, so the host no longer calls onUpdate on this fragment.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity)
            ((HistoryActivity) activity).removeListener(this);
    }

    /**
     * The host notifies all its listeners, this fragment included, so callers set needRefresh to
     * false first to avoid a second load.
     */
    public void notifyHostChanged() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity)
            ((HistoryActivity) activity).notifyListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ez, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shown or hidden by updateEmptyState after each load.
        emptyView = view.findViewById(R.id.e3);

        RecyclerView recyclerView = view.findViewById(R.id.kb);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter must exist before loadData runs, because the main-thread callbacks write
        // into it.
        recyclerView.setAdapter(adapter = new HistoryAdapter4(this));
        adapter.setItemClickListener(this);

        // Without arguments nothing is loaded and type stays 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
            loadData(type);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any action mode in the parent when this list's view goes away.
        notifyParentRefresh();
    }

    /**
     * Value 2 runs the three-clause query; every other value, including 0, runs the two-clause
     * one.
     */
    public void loadData(int type) {
        if (type == 2) {
            loadMixedTypeFiles();
        } else {
            loadSingleTypeFiles();
        }
    }

    private void loadSingleTypeFiles() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                String sql;
                // SQL AND binds tighter than OR, so this matches either of two (media type, type,
                // state) triples, filled in order from the six arguments below.
                sql = "_media_type=? and _type=? and _state=? or _media_type=? and _type=? and _state=?";
                List<FileInfo2> list = new TransferRecordDao().queryWhere(sql, new String[]{"5", "1", "2", "6", "1", "2"});
                // This may be null when the query returns null, and updateEmptyState then treats
                // the list as empty.
                final ArrayList<Object> items = buildGroupedItems(list);
                // Adapter and views are changed only on the main thread, after the query and
                // grouping finish in the background.
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    private void loadMixedTypeFiles() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Three OR'ed triples of conditions, matched in order against the nine arguments
                // below.
                String sql = "_media_type=? and _type=? and _state=? or _media_type=? and _type=? and _state=? or _media_type=? and _type=? and _state=?";
                List<FileInfo2> list = new TransferRecordDao().queryWhere(sql, new String[]{"5", "2", "2", "6", "2", "2", "6", "2", "4"});
                final ArrayList<Object> items = buildGroupedItems(list);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    @Override
    public void onUpdate() {
        // skip a single update that this fragment triggered itself, then refresh again
        if (needRefresh) {
            loadData(type);
        }
        // Reset after every call, so a skip from setNeedRefresh(false) applies to exactly one
        // update.
        needRefresh = true;
    }

    /**
     * Builds the flat row list the adapter draws: for each day, newest first, a DateGroup, a
     * GroupHeader, then one Pair per record. Returns null for a null list and an empty list when
     * no recorded path still exists.
     */
    public ArrayList<Object> buildGroupedItems(List<FileInfo2> list) {
        if (list == null) {
            return null;
        }

        final HashMap<Long, ArrayList<FileInfo2>> map = new HashMap<>();
        for (final FileInfo2 info : list) {
            File file = new File(info.path);
            // Records whose file is gone from disk are dropped here, so they appear in no group,
            // count or size total.
            if (file.exists()) {
                // Buckets by DateUtil.getDayStart, so records from the same day share one key and
                // one group.
                Long date = DateUtil.getDayStart(info.date);
                ArrayList<FileInfo2> dayRecords;

                if (map.containsKey(date)) {
                    dayRecords = map.get(date);
                    dayRecords.add(info);
                } else {
                    dayRecords = new ArrayList<>();
                    dayRecords.add(info);
                    map.put(date, dayRecords);
                }
            }
        }

        List<Map.Entry<Long, ArrayList<FileInfo2>>> entries = new ArrayList<>();
        if (!map.isEmpty()) {
            for (Map.Entry<Long, ArrayList<FileInfo2>> entry : map.entrySet()) {
                entries.add(entry);
            }
        }

        // The comparator orders keys ascending, and reverseOrder flips it, so the newest day comes
        // first; for example keys 100, 300, 200 give rows for 300, 200, 100.
        Collections.sort(entries, Collections.<Map.Entry<Long, ArrayList<FileInfo2>>>reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
            @Override
            public int compare(Map.Entry<Long, ArrayList<FileInfo2>> a, Map.Entry<Long, ArrayList<FileInfo2>> b) {
                // Null entries sort before non-null ones; the identity check returns 0 without
                // comparing keys.
                if (a == null) {
                    return -1;
                }

                if (b == null) {
                    return 1;
                }

                if (a == b) {
                    return 0;
                }

                if (a.getKey() < b.getKey()) {
                    return -1;
                }

                // Reached only when a's key is not smaller, so this branch means the keys are
                // equal.
                if (a.getKey() <= b.getKey()) {
                    return 0;
                }

                return 1;
            }
        }));

        final ArrayList<Object> rows = new ArrayList<>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : entries) {
            // The DateGroup row carries the day key and the day's records in the order the query
            // returned them.
            DateGroup dateGroup = new DateGroup();
            dateGroup.date = entry.getKey();
            dateGroup.items = entry.getValue();
            rows.add(dateGroup);

            // A copy of the day's records used for the header totals and the record rows.
            ArrayList<FileInfo2> dayRecords = new ArrayList<>();
            for (FileInfo2 info : entry.getValue()) {
                dayRecords.add(info);
            }

            if (dayRecords.size() > 0) {
                GroupHeader groupHeader = new GroupHeader();
                // For a day with sizes 10, 20 and 30, count becomes 3 and totalSize 60.
                groupHeader.count = dayRecords.size();

                long total = 0;
                for (FileInfo2 record : dayRecords) {
                    // Summed in a long, so large byte counts add up without int overflow.
                    total += record.size;
                }

                groupHeader.totalSize = total;
                // The header takes its name from the day's first record in query order.
                groupHeader.name = dayRecords.get(0).name;
                rows.add(groupHeader);

                for (FileInfo2 record : dayRecords) {
                    // The last record of a day is tagged -2 and the others 1; with three records
                    // the rows are Pair(1,r0), Pair(1,r1), Pair(-2,r2). indexOf finds the first
                    // equal element, so the position test relies on FileInfo2's equality.
                    if (dayRecords.indexOf(record) == dayRecords.size() - 1) {
                        rows.add(Pair.create(-2, record));
                    } else {
                        rows.add(Pair.create(1, record));
                    }
                }
            }
        }

        return rows;
    }

    /**
     * Passes the count, the adapter's selected records, and whether this is the type 1 list up to
     * the parent tab.
     */
    public void notifySelectionChanged(int selectedCount) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof TransferTabFragment) {
            ((TransferTabFragment) fragment).updateSelection(selectedCount, adapter.getSelectedItems(), type == 1);
        }
    }

    /**
     * Asks the parent tab to enter multi-select mode.
     */
    public void notifyParentChanged() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof TransferTabFragment) {
            ((TransferTabFragment) fragment).startMultiSelect();
        }
    }

    public void clearSelection() {
        // The null check lets the parent call this before the view and adapter exist.
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    public void toggleSelectAll() {
        // Acts only when the adapter is not in edit mode, passing null to selectItem and redrawing
        // all rows.
        if (!adapter.isEditMode()) {
            adapter.selectItem(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 编辑菜单选择
     */
    public void onMenuItemSelected(int id) {
        // Maps the four edit-menu ids to clear records, delete, send and share.
        if (id == R.id.ca) {
            confirmClearRecords();
        } else if (id == R.id.de) {
            confirmDelete();
        } else if (id == R.id.lx) {
            startSendTask();
        } else if (id == R.id.m9) {
            shareFiles();
        }
    }

    /**
     * 发送选中的文件
     */
    private void startSendTask() {
        ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        // Needs a non-empty selection with at least one file still on disk; isAllMissing shows a
        // toast when none exists.
        if (selectedItems != null && !selectedItems.isEmpty() && !isAllMissing(selectedItems)) {
            ArrayList<TransferItem> items = new ArrayList<>();
            for (FileInfo2 info : selectedItems) {
                File file = new File(info.path);
                if (file.exists()) {
                    // APK files go in as FileInfo with their package name read from the archive;
                    // other existing files go in as FileItem, and missing ones are skipped.
                    if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                        FileInfo apkInfo = new FileInfo();
                        apkInfo.name = file.getName();
                        apkInfo.path = file.getAbsolutePath();
                        apkInfo.packageName = PathUtils.getApkPackageName(file.getAbsolutePath());
                        items.add(apkInfo);
                    } else {
                        FileItem fileItem = new FileItem();
                        fileItem.file = file;
                        items.add(fileItem);
                    }
                }
            }

            // The shared task queue is emptied before filling, so only this selection is sent.
            TaskManager.getInstance().clear();
            TaskManager.getInstance().addAll(items);

            boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
            boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
            // From API 23 the scan screen opens only when Wi-Fi, Bluetooth, GPS and coarse
            // location permission are all on, and on API 26+ only if the hotspot is off; every
            // other case opens ConnectionCheckActivity with code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean allowLocationPermission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (wifiEnabled && bluetoothEnabled && AppSettingsUtil.isGpsEnabled(getActivity()) && allowLocationPermission) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && HotspotManager.getInstance().isWifiApEnabled()) {
                        startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                    } else {
                        startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                    }
                } else {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                }
            } else {
                // Below API 23 only Wi-Fi and Bluetooth are checked before going straight to the
                // scan screen.
                if (wifiEnabled && bluetoothEnabled) {
                    startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                } else {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                }
            }
        }
    }

    /**
     * Returns true and shows a toast when no selected path exists on disk; stops at the first
     * existing file. An empty list also returns true, though callers check for empty first.
     */
    private boolean isAllMissing(ArrayList<FileInfo2> selectedItems) {
        boolean allMissing = true;
        for (FileInfo2 info : selectedItems) {
            File file = new File(info.path);
            if (file.exists()) {
                allMissing = false;
                break;
            }
        }

        if (allMissing) {
            Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    private void shareFiles() {
        ArrayList<FileInfo2> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty() || isAllMissing(items)) {
            return;
        } else {
            ArrayList<String> fileList = new ArrayList<>();

            // Set when any existing selected path is a directory; then nothing is shared and a
            // toast is shown instead.
            boolean isDir = false;
            for (FileInfo2 info : items) {
                File file = new File(info.path);
                if (file.exists()) {
                    fileList.add(info.path);

                    if (file.isDirectory()) {
                        isDir = true;
                    }
                }
            }

            if (isDir) {
                Toast.makeText(getActivity(), getString(R.string.d0), Toast.LENGTH_SHORT).show();
            } else {
                // Only paths still on disk are shared, under the wildcard MIME type.
                FileOpener.shareFiles(getActivity(), fileList, "*/*");
            }
        }
    }

    /**
     * 删除
     */
    private void confirmDelete() {
        // After confirmation, deletes each selected file and its history record in the background,
        // then refreshes on the main thread.
        final ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        } else {
            new AlertDialog.Builder(getContext()).setTitle(R.string.cd).setMessage(R.string.cb).setNegativeButton(R.string.b2, null).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The application context is taken here, on the main thread, so the background
                    // loop does not go through the fragment to reach a context.
                    final Context appContext = getContext().getApplicationContext();
                    App.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            for (FileInfo2 info : selectedItems) {
                                File file = new File(info.path);
                                // A media scan is requested only for files whose deletion reported
                                // success.
                                if (SizeFormatter.deleteFile(file)) {
                                    MediaScannerConnection.scanFile(appContext, new String[]{info.path}, null, null);
                                }

                                // The record is removed whatever the file deletion returned,
                                // matched by path and by the date turned into a string.
                                new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{info.path, info.date + ""});
                            }

                            App.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Must come before notifyHostChanged so this fragment's
                                    // onUpdate skips its reload; the direct loadData below
                                    // refreshes it once.
                                    setNeedRefresh(false);
                                    notifyHostChanged();
                                    // Ends the parent's action mode, then clears the selection and
                                    // reloads this list.
                                    notifyParentRefresh();

                                    adapter.clearSelection();
                                    loadData(type);
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Same flow as confirmDelete but only removes history records; the files stay on disk.
     */
    private void confirmClearRecords() {
        final ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        } else {
            new AlertDialog.Builder(getContext()).setTitle(R.string.bd).setMessage(R.string.bc).setNegativeButton(R.string.b2, null).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            for (FileInfo2 info : selectedItems) {
                                new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{info.path, info.date + ""});
                            }

                            App.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same order as after deleting: skip one self-triggered
                                    // update, notify the host and parent, clear the selection,
                                    // reload.
                                    setNeedRefresh(false);
                                    notifyHostChanged();
                                    notifyParentRefresh();

                                    adapter.clearSelection();
                                    loadData(type);
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Asks the parent tab to finish its action mode; called after edits and when the view is
     * destroyed.
     */
    public void notifyParentRefresh() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof TransferTabFragment) {
            ((TransferTabFragment) fragment).finishActionMode();
        }
    }

    public void updateEmptyState() {
        // Empty when there is no adapter, when its items are null (for example, a null list from
        // buildGroupedItems), or when they are empty.
        boolean empty = adapter == null || adapter.getItems2() == null || adapter.getItems2().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

        // The parent hides its select control while this list is empty.
        notifyParentEmpty(empty);
    }

    private void notifyParentEmpty(boolean empty) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof TransferTabFragment) {
            ((TransferTabFragment) fragment).setSelectHidden(empty);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only rows the adapter returns as FileInfo2 react; other row types do nothing.
        Object item = adapter.getItem(position);
        if (item instanceof FileInfo2) {
            FileInfo2 info = (FileInfo2) item;
            File file = new File(info.path);
            // Existing files open through FileOpener, existing directories open in
            // OpenDirActivity, and a missing path only shows a toast.
            if (file.exists()) {
                if (file.isFile()) {
                    FileOpener.openFile(getActivity(), file);
                } else {
                    view.getContext().startActivity(new Intent(view.getContext(), OpenDirActivity.class).putExtra("path", file.getAbsolutePath()));
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
