/*
 * Shows a grid of transfer records for one direction, grouped under day headers, and acts on the
 * records the user selects. Loading runs a record query on a background thread, drops entries
 * whose file no longer exists, and groups the rest by day. It then hands the rows to the adapter
 * on the main thread, updates the empty view and tells a TransferTabFragment2 parent whether
 * anything is shown. Selection changes, menu actions and action-mode endings are forwarded to that
 * parent. Deletions and record removals finish by notifying the hosting HistoryActivity and
 * reloading the list.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.adapter.MediaItemAdapter;
import com.Game.Share.File.Transfer.adapter.MyGridLayoutManager;
import com.Game.Share.File.Transfer.bean.DateGroup;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.transfer.DateUtil;
import app.transfer.DensityUtil;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.GridSpacingDecoration2;
import app.transfer.HotspotManager;
import app.transfer.PathUtils;
import app.transfer.ScanActivityChooser;
import app.transfer.SizeFormatter;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.TransferRecordDao;
import app.transfer.WifiHelper;
import app.transfer.AppSettingsUtil;

/**
 * Receives HistoryActivity update callbacks while attached, and item clicks from its own adapter.
 */
public class HistoryListFragment2 extends BaseFragment
        implements HistoryActivity.UpdateListener, BaseRecyclerAdapter.ItemClickListener {

    /**
     * Starts true; it is cleared just before this fragment triggers an activity-wide update, so
     * that its own onUpdate call is skipped once.
     */
    private boolean mNeedRefresh = true;
    private View mEmptyView;
    public MediaItemAdapter mAdapter;
    /**
     * Record direction taken from the "type" argument: 2 selects _type 2 records and any other
     * value selects _type 1. onPositionSelected reports mType == 1 to the parent.
     */
    public int mType;

    public void setNeedRefresh(boolean refresh) {
        mNeedRefresh = refresh;
    }


    /**
     * Registration here pairs with removal in onDetach, so update callbacks are only expected
     * while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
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

    /**
     * Asks the host activity to notify its registered listeners, which can include this fragment
     * through onUpdate.
     */
    public void notifyActivityUpdate() {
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
        mEmptyView = view.findViewById(R.id.e3);

        RecyclerView recyclerView = view.findViewById(R.id.kb);
        // One dp converted to pixels. If dpToPx returns 3 on a device, the decoration receives 60,
        // 60 and 3 pixels.
        int spacing = DensityUtil.dpToPx(getActivity(), 1.0F);
        recyclerView.addItemDecoration(new GridSpacingDecoration2(spacing * 20, spacing * 20, spacing * 1));

        mAdapter = new MediaItemAdapter(this);
        // Three columns. The span lookup below lets header rows fill all three, so each day's
        // files start on a fresh row.
        MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 3, RecyclerView.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Date headers (view type 1) take the whole row.
                int itemViewType = mAdapter.getItemViewType(position);
                return itemViewType == 1 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);

        // Without arguments nothing is loaded and mType stays 0, which loadData would treat like
        // type 1.
        Bundle args = getArguments();
        if (args != null) {
            int type = args.getInt("type");
            mType = type;
            loadData(type);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any action mode in the parent when this fragment's view is torn down.
        notifyParentRefresh();
    }

    /**
     * Only 2 picks the _type 2 query; every other value, 0 included, loads _type 1 records.
     */
    public void loadData(int type) {
        if (type == 2) {
            loadTypeTwoFiles();
        } else {
            loadTypeOneFiles();
        }
    }

    private void loadTypeOneFiles() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // The query and the file-existence checks in groupByDate both run off the main
                // thread. This filter keeps records with _media_type 3, _type 1 and _state 2.
                final ArrayList<Object> rows = groupByDate(new TransferRecordDao().queryWhere(
                        "_media_type=? and _type=? and _state=?",
                        new String[]{"3", "1", "2"}));
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter check guards the posted callback. updateEmptyState still
                        // runs either way and treats a null adapter as empty.
                        if (mAdapter != null) {
                            mAdapter.setItems(rows);
                            mAdapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }


    // Groups existing files by day, newest day first; each group's header precedes its files.
    public ArrayList<Object> groupByDate(List<FileInfo2> files) {
        // A null list yields null rather than an empty list. setItems then receives null, and
        // updateEmptyState counts that as empty.
        if (files == null) return null;
        HashMap<Long, ArrayList<FileInfo2>> groupedFiles = new HashMap<Long, ArrayList<FileInfo2>>();
        for (FileInfo2 fileInfo : files) {
            // Entries whose file is gone are dropped here, so a day whose files are all missing
            // gets no header.
            if (new File(fileInfo.path).exists()) {
                // Keys are day starts, so two records from the same day at different times share
                // one group.
                Long date = DateUtil.getDayStart(fileInfo.date);
                if (groupedFiles.containsKey(date)) {
                    ArrayList<FileInfo2> group = groupedFiles.get(date);
                    group.add(fileInfo);
                } else {
                    ArrayList<FileInfo2> group = new ArrayList<FileInfo2>();
                    group.add(fileInfo);
                    groupedFiles.put(date, group);
                }
            }
        }
        ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>> groups = new ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : groupedFiles.entrySet()) {
            groups.add(entry);
        }
        // The comparator orders keys ascending and reverseOrder flips it. Day keys 100 and 200
        // come out as 200, then 100.
        Collections.sort(groups, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
            @Override
            public int compare(Map.Entry<Long, ArrayList<FileInfo2>> entry1, Map.Entry<Long, ArrayList<FileInfo2>> entry2) {
                if (entry1 == null) return -1;
                else if (entry2 == null) return 1;
                else if (entry1 == entry2) return 0;
                else if (entry1.getKey() < entry2.getKey()) return -1;
                else if (entry1.getKey() > entry2.getKey()) return 1;
                else return 0;
            }
        }));
        final ArrayList<Object> items = new ArrayList<Object>();
        // Each header row is followed directly by its own files, for example [DateGroup(200), a,
        // b, DateGroup(100), c]. The header also keeps the same list in its items field.
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : groups) {
            DateGroup group = new DateGroup();
            group.date = entry.getKey();
            group.items = entry.getValue();
            items.add(group);
            items.addAll(entry.getValue());
        }
        return items;
    }


    private void loadTypeTwoFiles() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Same steps as loadTypeOneFiles, except the query asks for _type 2.
                final ArrayList<Object> rows = groupByDate(new TransferRecordDao().queryWhere(
                        "_media_type=? and _type=? and _state=?",
                        new String[]{"3", "2", "2"}));
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.setItems(rows);
                            mAdapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }


    public void updateEmptyState() {
        // A null adapter, null rows and an empty row list all count as empty.
        boolean isEmpty = mAdapter == null || mAdapter.getItems2() == null || mAdapter.getItems2().isEmpty();
        mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // Tells the parent to hide its select control when there is nothing to select.
        notifyParentEmpty(isEmpty);
    }


    private void notifyParentEmpty(boolean empty) {
        Fragment parent = getParentFragment();
        if (parent instanceof TransferTabFragment2) {
            ((TransferTabFragment2) parent).setSelectHidden(empty);
        }
    }


    /**
     * Forwards the count along with the adapter's current selected items, and whether this list
     * holds _type 1 records.
     */
    public void onPositionSelected(int count) {
        Fragment parent = getParentFragment();
        if (parent instanceof TransferTabFragment2) {
            ((TransferTabFragment2) parent).onSelectionChanged(count, mAdapter.getSelectedItems(), mType == 1);
        }
    }

    public void onSelectionCleared() {
        Fragment parent = getParentFragment();
        if (parent instanceof TransferTabFragment2) {
            ((TransferTabFragment2) parent).startMultiSelect();
        }
    }


    /**
     * Acts only outside select mode, passing null to selectItem and redrawing. In select mode it
     * does nothing.
     */
    public void clearSelection() {
        if (!mAdapter.isSelectMode()) {
            mAdapter.selectItem(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void resetSelection() {
        if (mAdapter != null) {
            mAdapter.clearSelection();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each menu id maps to one action; any other id is ignored.
     */
    public void onMenuItemSelected(int id) {
        if (id == R.id.ca) {
            removeRecords();
        } else if (id == R.id.de) {
            deleteFiles();
        } else if (id == R.id.lx) {
            sendFiles();
        } else if (id == R.id.m9) {
            shareImages();
        }
    }

    private void sendFiles() {
        ArrayList<FileInfo2> selected = mAdapter.getSelectedItems();
        // When every selected file is gone, isAllFilesMissing has already shown a toast, and
        // nothing is queued or started.
        if (selected == null || selected.isEmpty() || isAllFilesMissing(selected)) {
            return;
        }
        ArrayList<TransferItem> items = new ArrayList<TransferItem>();
        // Missing files are skipped. Images become FileInfo entries carrying a thumbnail path;
        // other files become FileItem wrappers.
        for (FileInfo2 item : selected) {
            File file = new File(item.path);
            if (!file.exists()) {
                continue;
            }
            if (FileTypeUtil.isImage(file.getAbsolutePath())) {
                FileInfo imageInfo = new FileInfo();
                imageInfo.name = file.getName();
                imageInfo.path = file.getAbsolutePath();
                imageInfo.thumbPath = PathUtils.getThumbPath(file.getAbsolutePath());
                items.add(imageInfo);
            } else {
                FileItem fileItem = new FileItem();
                fileItem.file = file;
                items.add(fileItem);
            }
        }
        // Clearing first makes the task queue hold exactly this selection, not this selection
        // added to an earlier one.
        TaskManager.getInstance().clear();
        TaskManager.getInstance().addAll(items);
        boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
        boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();

        // From Android 6, the scan screen also needs GPS on and coarse location granted. If Wi-Fi,
        // Bluetooth, GPS or the permission is missing, ConnectionCheckActivity opens with code 1.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            boolean locationGranted = getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            if (wifiEnabled && bluetoothEnabled && AppSettingsUtil.isGpsEnabled(getActivity()) && locationGranted) {
                // From Android 8, an enabled hotspot sends the user to ConnectionCheckActivity
                // even when every other check passes.
                if (sdkInt >= Build.VERSION_CODES.O && HotspotManager.getInstance().isWifiApEnabled()) {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                } else {
                    startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                }
            } else {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            }
        } else {
            // Before Android 6, only Wi-Fi and Bluetooth decide between the scan screen and
            // ConnectionCheckActivity.
            if (wifiEnabled && bluetoothEnabled) {
                startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
            } else {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            }
        }
    }

    private void shareImages() {
        ArrayList<FileInfo2> selected = mAdapter.getSelectedItems();
        if (selected == null || selected.isEmpty() || isAllFilesMissing(selected)) {
            return;
        }
        ArrayList<String> files = new ArrayList<String>();
        for (FileInfo2 item : selected) {
            if (new File(item.path).exists()) {
                files.add(item.path);
            }
        }
        FileOpener.shareFiles(getActivity(), files, "image/*");
    }

    /**
     * Stops at the first file that exists. It returns true and shows a toast only when no file
     * exists, which would also be the case for an empty list.
     */
    private boolean isAllFilesMissing(ArrayList<FileInfo2> selected) {
        boolean allMissing = true;
        for (FileInfo2 item : selected) {
            File file = new File(item.path);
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


    /**
     * Asks for confirmation, then deletes each item's file and removes the records matching its
     * path and date. A record with the same path but another date stays.
     */
    private void deleteFiles() {
        final ArrayList<FileInfo2> selected = mAdapter.getSelectedItems();
        // The application context is taken here, before the dialog, and the background media scan
        // uses it instead of the fragment's context.
        final Context appContext = getContext().getApplicationContext();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.cd)
                .setMessage(R.string.cb)
                .setNegativeButton(R.string.b2, null)
                .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (FileInfo2 item : selected) {
                                    // A media rescan is requested only for files that
                                    // SizeFormatter.deleteFile removed.
                                    if (SizeFormatter.deleteFile(new File(item.path))) {
                                        MediaScannerConnection.scanFile(appContext, new String[]{item.path}, null, null);
                                    }
                                    // The record is removed whether or not the file deletion
                                    // succeeded.
                                    new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{item.path, "" + item.date});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing the flag before notifying means that if the
                                        // activity calls this fragment's onUpdate, that call skips
                                        // its reload. loadData(mType) below reloads the list once
                                        // either way.
                                        setNeedRefresh(false);
                                        notifyActivityUpdate();
                                        notifyParentRefresh();
                                        // The adapter's selection is cleared before the rows are
                                        // rebuilt.
                                        mAdapter.clearSelection();
                                        loadData(mType);
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }


    /**
     * After confirmation, removes only the records matching each item's path and date; the files
     * stay on disk. The main-thread steps afterwards match those in deleteFiles.
     */
    private void removeRecords() {
        final ArrayList<FileInfo2> selected = mAdapter.getSelectedItems();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.bd)
                .setMessage(R.string.bc)
                .setNegativeButton(R.string.b2, null)
                .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Records are matched on both path and date, so another record for
                                // the same path with a different date stays.
                                for (FileInfo2 item : selected) {
                                    new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{item.path, "" + item.date});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setNeedRefresh(false);
                                        notifyActivityUpdate();
                                        notifyParentRefresh();
                                        mAdapter.clearSelection();
                                        loadData(mType);
                                    }
                                });
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Only ends the parent's action mode; nothing is reloaded here.
     */
    public void notifyParentRefresh() {
        Fragment parent = getParentFragment();
        if (parent instanceof TransferTabFragment2) {
            ((TransferTabFragment2) parent).finishActionMode();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Object item = mAdapter.getItem(position);
        if (item instanceof FileInfo2) {
            FileInfo2 fileInfo = (FileInfo2) item;
            // Only records of type 2 open on tap; date headers and other record types ignore
            // clicks. A missing file shows the same toast that isAllFilesMissing uses.
            if (fileInfo.type == 2) {
                File file = new File(fileInfo.path);
                if (!file.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
                } else {
                    FileOpener.openFile(getActivity(), file);
                }
            }
        }
    }

    @Override
    public void onUpdate() {
        // Skipped once while mNeedRefresh is false; it is set true again afterwards, so only that
        // one update is dropped.
        if (mNeedRefresh) {
            // Reloads with the stored mType, so the query matches the list's original direction.
            loadData(mType);
        }
        mNeedRefresh = true;
    }
}
