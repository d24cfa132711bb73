/*
 * Shows transfer records from TransferRecordDao, grouped by day, and lets the user act on a
 * multi-selection of them. Which query runs depends on the "type" argument. loadByType queries the
 * DAO on a background thread and flattens the result through groupByDate into a row list. That
 * list is handed to HistoryAdapter3 on the main thread, and updateEmptyState then toggles the
 * empty view. Selection and action-mode state is mirrored to a parent SendReceiveFragment. After
 * removing records, the fragment notifies the hosting HistoryActivity's listeners and uses
 * refreshOnResume to skip the one onUpdate call that its own notification produces.
 */
package com.Game.Share.File.Transfer.fragment;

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
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.HistoryAdapter3;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.transfer.HotspotManager;
import app.transfer.WifiHelper;
import app.transfer.TransferRecordDao;
import app.transfer.TaskManager;
import app.transfer.ScanActivityChooser;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.AppSettingsUtil;
import app.transfer.DateUtil;

/**
 * Listens to HistoryActivity so any listener notification can trigger a reload, and receives row
 * taps from the adapter.
 */
public class TransferRecordFragment extends BaseFragment implements HistoryActivity.UpdateListener, BaseRecyclerAdapter.ItemClickListener {
    HistoryAdapter3 adapter;
    private View emptyView;
    /**
     * Set from the "type" argument. The value 2 runs the loadSentFiles query and any other value
     * runs loadReceivedFiles. It stays 0 if no arguments were supplied.
     */
    public int fragmentType;
    /**
     * When false, the next onUpdate call skips its reload and then sets this back to true, so only
     * a single notification is ignored.
     */
    private boolean refreshOnResume = true;

    public void setRefreshOnResume(boolean refresh) {
        refreshOnResume = refresh;
    }

    @Override
    public void onAttach(Context context) {
        // Registering here and unregistering in onDetach keeps the activity's listener set in step
        // with the fragment's attachment.
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).addListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).removeListener(this);
        }
    }

    public void notifyActivityUpdate() {
        // The activity notifies every registered listener, this fragment included, which is why
        // the delete paths clear refreshOnResume before calling this.
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).notifyListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ez, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.emptyView = view.findViewById(R.id.e3);
        // Rows are the flattened list built by groupByDate, rendered top to bottom.
        RecyclerView recyclerView = view.findViewById(R.id.kb);
        // Vertical, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        this.adapter = new HistoryAdapter3(this);
        recyclerView.setAdapter(this.adapter);
        this.adapter.setItemClickListener(this);
        // With no arguments nothing is loaded and the list stays as the new adapter left it.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.fragmentType = arguments.getInt("type");
            loadByType(this.fragmentType);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the parent's action mode so selection UI does not outlive this fragment's views.
        notifyParentRefresh();
    }

    public void loadByType(int type) {
        // Only the value 2 is special-cased; for example, types 0 and 1 both load the received
        // query.
        if (type == 2) {
            loadSentFiles();
        } else {
            loadReceivedFiles();
        }
    }

    private void loadReceivedFiles() {
        App.getInstance().runInBackground(new Runnable() {
            public void run() {
                // The DAO query and groupByDate's File.exists checks both run on the background
                // thread. Only the adapter update is posted back to the main thread.
                ArrayList rows = groupByDate(new TransferRecordDao().queryWhere("_media_type=? and _type=? and _state=?", new String[]{"2", "1", "2"}));
                App.getInstance().runOnMainThread(new Runnable() {
                    public void run() {
                        // Binding is skipped if the adapter has not been created, but the empty
                        // state is still refreshed.
                        if (adapter != null) {
                            adapter.setItems(rows);
                            TransferRecordFragment.this.adapter.notifyDataSetChanged();
                        }
                        TransferRecordFragment.this.updateEmptyState();
                    }
                });
            }
        });
    }

    /**
     * Returns null for a null list. For example, take records r1 (size 10) and r2 (size 20) on an
     * earlier day D1, and r3 (size 5) on a later day D2. The result is [DateGroup D2,
     * GroupHeader(count 1, total 5), Pair(-2, r3), DateGroup D1, GroupHeader(count 2, total 30),
     * Pair(1, r1), Pair(-2, r2)]. Within a day, rows keep the order the query returned them.
     */
    public ArrayList<Object> groupByDate(List<FileInfo2> list) {
        if (list == null) {
            return null;
        }
        HashMap dayMap = new HashMap();
        for (FileInfo2 record : list) {
            // Records whose file no longer exists on disk are dropped from the view, although the
            // database rows remain.
            if (new File(record.path).exists()) {
                // Records sharing the same DateUtil.getDayStart value fall into one bucket.
                Long dayStart = DateUtil.getDayStart(record.date);
                if (dayMap.containsKey(dayStart)) {
                    ((ArrayList) dayMap.get(dayStart)).add(record);
                } else {
                    ArrayList dayRecords = new ArrayList();
                    dayRecords.add(record);
                    dayMap.put(dayStart, dayRecords);
                }
            }
        }
        ArrayList entries = new ArrayList();
        for (Object entry : dayMap.entrySet()) {
            entries.add(entry);
        }
        // The comparator orders keys ascending, and reverseOrder flips it, so the largest key (the
        // newest day) comes first.
        Collections.sort(entries, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
            public int compare(Map.Entry<Long, ArrayList<FileInfo2>> entry, Map.Entry<Long, ArrayList<FileInfo2>> entry2) {
                if (entry == null) {
                    return -1;
                }
                if (entry2 == null) {
                    return 1;
                }
                // Identical entries give 0; otherwise the result is -1, 0 or 1 from comparing the
                // two keys.
                return entry == entry2 ? 0 : entry.getKey().longValue() < entry2.getKey().longValue() ? -1 : entry.getKey().longValue() <= entry2.getKey().longValue() ? 0 : 1;
            }
        }));
        ArrayList<Object> rows = new ArrayList<>();
        Iterator entryIterator = entries.iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            DateGroup dateGroup = new DateGroup();
            dateGroup.date = (Long) entry.getKey();
            // The DateGroup holds the same list object that the map bucket uses, not a copy.
            dateGroup.items = (ArrayList) entry.getValue();
            rows.add(dateGroup);
            ArrayList<Object> records = new ArrayList<>();
            for (FileInfo2 record : (ArrayList<FileInfo2>) entry.getValue()) {
                records.add(record);
            }
            // Each bucket was created holding one record, so this check always passes here.
            if (records.size() > 0) {
                GroupHeader groupHeader = new GroupHeader();
                groupHeader.count = records.size();
                long totalSize = 0;
                Iterator sizeIterator = records.iterator();
                while (sizeIterator.hasNext()) {
                    // Sums the byte sizes of the day's records; for example, sizes 10 and 20 give
                    // a header total of 30.
                    totalSize += ((FileInfo2) sizeIterator.next()).size;
                }
                groupHeader.totalSize = totalSize;
                // The header carries the name of the day's first record only.
                groupHeader.name = ((FileInfo2) records.get(0)).name;
                rows.add(groupHeader);
                Iterator recordIterator = records.iterator();
                while (recordIterator.hasNext()) {
                    FileInfo2 record = (FileInfo2) recordIterator.next();
                    // -2 marks the last item of a group
                    if (records.indexOf(record) == records.size() - 1) {
                        rows.add(Pair.create(Integer.valueOf(-2), record));
                    } else {
                        rows.add(Pair.create(Integer.valueOf(1), record));
                    }
                }
            }
        }
        return rows;
    }

    private void loadSentFiles() {
        App.getInstance().runInBackground(new Runnable() {
            public void run() {
                // Same pipeline as loadReceivedFiles; only the second query argument differs.
                ArrayList rows = groupByDate(new TransferRecordDao().queryWhere("_media_type=? and _type=? and _state=?", new String[]{"2", "2", "2"}));
                App.getInstance().runOnMainThread(new Runnable() {
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(rows);
                            TransferRecordFragment.this.adapter.notifyDataSetChanged();
                        }
                        TransferRecordFragment.this.updateEmptyState();
                    }
                });
            }
        });
    }

    /**
     * Passes the current selection to the parent. The final flag is true only when fragmentType is
     * 1.
     */
    public void notifyParentItemSelected(int count) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendReceiveFragment) {
            ((SendReceiveFragment) parentFragment).onSelectionChanged(count, adapter.getSelectedItems(), this.fragmentType == 1);
        }
    }

    /**
     * Asks the parent to enter multi-select mode.
     */
    public void notifyParentChanged() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendReceiveFragment) {
            ((SendReceiveFragment) parentFragment).startMultiSelect();
        }
    }

    public void clearSelection() {
        if (this.adapter != null) {
            this.adapter.clearSelection();
            this.adapter.notifyDataSetChanged();
        }
    }

    public void onActionItemClick(int actionId) {
        // Action ids map to remove records, delete files, send and share. Any other id is ignored.
        if (actionId == R.id.ca) {
            confirmRemoveRecords();
        } else if (actionId == R.id.de) {
            confirmDeleteFiles();
        } else if (actionId == R.id.lx) {
            sendSelectedFiles();
        } else if (actionId == R.id.m9) {
            shareSelectedFiles();
        }
    }

    /**
     * Skips work when nothing is selected or none of the selected files exist. Otherwise it queues
     * the existing files and opens either the connection check or the scan screen.
     */
    private void sendSelectedFiles() {
        ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty() && !allFilesMissing(selectedItems)) {
            ArrayList transferItems = new ArrayList();
            Iterator<FileInfo2> it = selectedItems.iterator();
            while (it.hasNext()) {
                File file = new File(it.next().path);
                if (file.exists()) {
                    // APK files are queued as FileInfo carrying a detail; all others are
                    // queued as plain FileItem.
                    if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.name = file.getName();
                        fileInfo.path = file.getAbsolutePath();
                        fileInfo.detail = PathUtils.getThumbPath(file.getAbsolutePath());
                        transferItems.add(fileInfo);
                    } else {
                        FileItem fileItem = new FileItem();
                        fileItem.file = file;
                        transferItems.add(fileItem);
                    }
                }
            }
            // Clearing first makes the queue hold only this selection, dropping anything queued
            // earlier.
            TaskManager.getInstance().clear();
            TaskManager.getInstance().addAll(transferItems);
            boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
            boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
            // On Android 6.0 and later, the scan screen opens only if Wi-Fi, Bluetooth, GPS and
            // coarse location permission are all available. Otherwise ConnectionCheckActivity
            // opens with code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasLocationPermission = getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                if (!wifiEnabled || !bluetoothEnabled || !AppSettingsUtil.isGpsEnabled(getActivity()) || !hasLocationPermission) {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && HotspotManager.getInstance().isWifiApEnabled()) {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                } else {
                    startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                }
            } else if (!wifiEnabled || !bluetoothEnabled) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            } else {
                startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
            }
        }
    }

    /**
     * Stops at the first file that exists and returns false. It returns true, and shows a toast,
     * only when no path exists. An empty list would also return true, but callers test for
     * emptiness first.
     */
    private boolean allFilesMissing(ArrayList<FileInfo2> items) {
        Iterator<FileInfo2> it = items.iterator();
        boolean allMissing = true;
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (new File(it.next().path).exists()) {
                allMissing = false;
                break;
            }
        }
        if (!allMissing) {
            return false;
        }
        Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
        return true;
    }

    private void shareSelectedFiles() {
        ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty() && !allFilesMissing(selectedItems)) {
            ArrayList<String> paths = new ArrayList<>();
            Iterator<FileInfo2> it = selectedItems.iterator();
            while (it.hasNext()) {
                FileInfo2 item = it.next();
                if (new File(item.path).exists()) {
                    paths.add(item.path);
                }
            }
            FileOpener.shareFiles(getActivity(), paths, "audio/*");
        }
    }

    private void confirmDeleteFiles() {
        final ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            // The positive button starts the background delete. The negative button has no
            // listener, so it only dismisses the dialog.
            new AlertDialog.Builder(getContext()).setTitle(R.string.cd).setMessage(R.string.cb).setNegativeButton(R.string.b2, null).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The application context is taken on the main thread before the background
                    // work starts, and the media scan then uses it.
                    final Context appContext = getContext().getApplicationContext();
                    App.getInstance().runInBackground(new Runnable() {
                        public void run() {
                            Iterator it = selectedItems.iterator();
                            while (it.hasNext()) {
                                FileInfo2 fileInfo2 = (FileInfo2) it.next();
                                // The media store is rescanned only for files that
                                // SizeFormatter.deleteFile reports as deleted.
                                if (SizeFormatter.deleteFile(new File(fileInfo2.path))) {
                                    MediaScannerConnection.scanFile(appContext, new String[]{fileInfo2.path}, null, null);
                                }
                                // The record is removed whether or not the file was deleted. It is
                                // matched on both path and date, with the date turned into a
                                // string to bind as a query argument.
                                new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo2.path, "" + fileInfo2.date});
                            }
                            App.getInstance().runOnMainThread(new Runnable() {
                                public void run() {
                                    // The flag is cleared before notifyActivityUpdate, so this
                                    // fragment's own onUpdate skips a reload. The explicit
                                    // loadByType below then reloads once instead of twice.
                                    TransferRecordFragment.this.setRefreshOnResume(false);
                                    TransferRecordFragment.this.notifyActivityUpdate();
                                    TransferRecordFragment.this.notifyParentRefresh();
                                    // The selection is cleared before reloading, because the
                                    // selected records are gone.
                                    TransferRecordFragment.this.adapter.clearSelection();
                                    TransferRecordFragment.this.loadByType(TransferRecordFragment.this.fragmentType);
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Works like confirmDeleteFiles but only deletes the database records; the files stay on disk.
     */
    private void confirmRemoveRecords() {
        final ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.bd).setMessage(R.string.bc).setNegativeButton(R.string.b2, null).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    App.getInstance().runInBackground(new Runnable() {
                        public void run() {
                            Iterator it = selectedItems.iterator();
                            while (it.hasNext()) {
                                FileInfo2 fileInfo2 = (FileInfo2) it.next();
                                new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo2.path, "" + fileInfo2.date});
                            }
                            App.getInstance().runOnMainThread(new Runnable() {
                                public void run() {
                                    TransferRecordFragment.this.setRefreshOnResume(false);
                                    TransferRecordFragment.this.notifyActivityUpdate();
                                    TransferRecordFragment.this.notifyParentRefresh();
                                    TransferRecordFragment.this.adapter.clearSelection();
                                    TransferRecordFragment.this.loadByType(TransferRecordFragment.this.fragmentType);
                                }
                            });
                        }
                    });
                }
            }).show();
        }
    }

    /**
     * Despite its name, this only tells the parent to finish its action mode.
     */
    public void notifyParentRefresh() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendReceiveFragment) {
            ((SendReceiveFragment) parentFragment).finishActionMode();
        }
    }

    /**
     * Enters selection mode with no item preselected, and only if the adapter is not already in
     * that mode.
     */
    public void resetSelectionMode() {
        if (!adapter.isSelectionMode()) {
            adapter.startSelection(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The empty view is shown when the adapter has no items and hidden
     * otherwise. The parent is told so it can hide its select control on an empty list.
     */
    public void updateEmptyState() {
        // A missing adapter, a null item list or an empty one each count as empty.
        boolean empty = this.adapter == null || this.adapter.getItems2() == null || this.adapter.getItems2().isEmpty();
        this.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        notifyParentEmptyState(empty);
    }

    private void notifyParentEmptyState(boolean empty) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendReceiveFragment) {
            ((SendReceiveFragment) parentFragment).setSelectHidden(empty);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Object item = adapter.getItem(position);
        if (item instanceof FileInfo2) {
            FileInfo2 fileInfo2 = (FileInfo2) item;
            // Only FileInfo2 items whose state is 2 are opened. Other row types and states ignore
            // the tap.
            if (fileInfo2.state == 2) {
                File file = new File(fileInfo2.path);
                if (!file.exists()) {
                    // A record whose file has been removed gets a toast instead of an open
                    // attempt.
                    Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
                } else {
                    FileOpener.openFile(getActivity(), file);
                }
            }
        }
    }

    @Override
    public void onUpdate() {
        // An update triggered by this fragment itself is skipped once
        if (refreshOnResume) {
            loadByType(fragmentType);
        }
        // Example: after a delete, the flag is false, so this call skips loading and sets it to
        // true, and a later external update reloads normally.
        refreshOnResume = true;
    }
}
