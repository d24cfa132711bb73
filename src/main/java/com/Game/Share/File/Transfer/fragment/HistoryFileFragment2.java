/*
 * Lists finished transfer records from TransferRecordDao, grouped by day, for the record kind
 * chosen by the "type" argument, inside a HistoryActivity host and a HistoryVideoFragment parent.
 * Each load runs the query and grouping in the background through App.runInBackground, then gives
 * the rows to HistoryAdapter on the main thread and updates the empty view and the parent's select
 * control. The parent drives multi-select and calls handleMenuAction, which shares, deletes files
 * or removes records. Delete and remove reload this list and ask the host to call onUpdate on each
 * registered fragment. The autoRefresh flag keeps this fragment from loading twice after a change
 * it made itself.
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
import com.Game.Share.File.Transfer.adapter.HistoryAdapter;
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
import app.transfer.ScanActivityChooser;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.AppSettingsUtil;
import app.transfer.DateUtil;

public class HistoryFileFragment2 extends BaseFragment implements HistoryActivity.UpdateListener, BaseRecyclerAdapter.ItemClickListener {
    /**
     * Null until onViewCreated, which is why the loaders check it before use.
     */
    public HistoryAdapter adapter;
    private View emptyView;
    /**
     * Set from the arguments. A value of 2 selects the second query and any other value the first.
     * It is also passed to the parent as the flag type == 1.
     */
    public int type;

    /**
     * A one-shot flag: when false, the next onUpdate skips its load and sets the flag back to
     * true.
     */
    private boolean autoRefresh = true;

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here lets the host's notifyListeners reach onUpdate. onDetach removes the
        // registration.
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
     * Called after a delete or remove, right after setAutoRefresh(false), so this fragment's own
     * onUpdate skips that round while other registered fragments reload.
     */
    public void requestHostRefresh() {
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
        emptyView = view.findViewById(R.id.e3);
        RecyclerView recyclerView = view.findViewById(R.id.kb);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new HistoryAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);


        // Without arguments nothing is loaded and type stays 0, so a later loadByType(type) would
        // run the first query.
        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type");
            loadByType(type);
        }
    }

    /**
     * Every type other than 2, including 0, goes to the first query.
     */
    public void loadByType(int type) {
        if (type == 2) {
            loadItemsOfTypeTwo();
        } else {
            loadItemsOfTypeOne();
        }
    }


    private void loadItemsOfTypeOne() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> finalItems;
                // The query and grouping run on a background thread. Only the adapter update and
                // the view changes are posted to the main thread. A null result from the DAO
                // becomes a null item list, which updateEmptyState treats as empty.
                List<FileInfo2> fileInfos = new TransferRecordDao().queryWhere("_media_type=? and _type=? and _state=?", new String[]{"1", "1", "2"});
                finalItems = groupRecordsByDate(fileInfos);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(finalItems);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }


    // Groups existing files by day (newest first) into date, header and file rows.
    public ArrayList<Object> groupRecordsByDate(List<FileInfo2> fileInfos) {
        ArrayList<Object> finalItems;
        // Null input gives null rather than an empty list, and callers pass that on to the
        // adapter.
        if (fileInfos == null) {
            return null;
        }

        HashMap<Long, ArrayList<FileInfo2>> map = new HashMap<Long, ArrayList<FileInfo2>>();

        for (FileInfo2 fileInfo : fileInfos) {
            final File file = new File(fileInfo.path);
            // Records whose file is gone are dropped, so a day whose files are all missing gets no
            // rows at all.
            if (!file.exists()) continue;
            // Records are keyed by the start of their day, so all records from one day share a
            // bucket. HashMap order is arbitrary, which is why the sort follows.
            Long key = DateUtil.getDayStart(fileInfo.date);

            if (map.containsKey(key)) {
                ArrayList<FileInfo2> list = map.get(key);
                list.add(fileInfo);
            } else {
                ArrayList<FileInfo2> list = new ArrayList<>();
                list.add(fileInfo);
                map.put(key, list);
            }
        }
        ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>> entries = new ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : map.entrySet()) {
            entries.add(entry);
        }
        // The comparator orders keys ascending, and reverseOrder flips it, so the newest day comes
        // first. For day keys 100 and 200, the group for 200 is emitted before the group for 100.
        Collections.sort(entries, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
            @Override
            public int compare(Map.Entry<Long, ArrayList<FileInfo2>> o1, Map.Entry<Long, ArrayList<FileInfo2>> o2) {
                if (o1 == null) return -1;
                if (o2 == null) return 1;
                if (o1 == o2) return 0;
                return o1.getKey() < o2.getKey() ? -1 : o1.getKey() > o2.getKey() ? 1 : 0;
            }
        }));
        // Each day adds a DateGroup holding the day's full list, then a GroupHeader, then one Pair
        // per record, in query order within the day.
        finalItems = new ArrayList<Object>();
        for (Map.Entry<Long, ArrayList<FileInfo2>> entry : entries) {
            DateGroup dateGroup = new DateGroup();
            dateGroup.date = entry.getKey();
            dateGroup.items = entry.getValue();
            finalItems.add(dateGroup);
            ArrayList<FileInfo2> list = new ArrayList<FileInfo2>();
            for (FileInfo2 fileInfo : entry.getValue()) {
                list.add(fileInfo);
            }
            if (list.size() <= 0) continue;
            GroupHeader header = new GroupHeader();
            header.count = list.size();
            // The total is summed as a long. Records of 1000, 2500 and 500 bytes give count 3 and
            // totalSize 4000. The header name is the first record's name.
            long totalSize = 0;
            for (FileInfo2 fileInfo : list) {
                totalSize += fileInfo.size;
            }
            header.totalSize = totalSize;
            header.name = list.get(0).name;
            finalItems.add(header);
            // A record's place in the list is found with indexOf, which compares with equals and
            // scans from the start for every row.
            for (FileInfo2 fileInfo2 : list) {
                // The last row of a group is marked with -2.
                if (list.indexOf(fileInfo2) == list.size() - 1) {
                    finalItems.add(Pair.create(-2, fileInfo2));
                } else {
                    finalItems.add(Pair.create(1, fileInfo2));
                }
            }
        }
        return finalItems;
    }

    private void loadItemsOfTypeTwo() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> finalItems;
                // Same flow as loadItemsOfTypeOne. Only the _type argument differs.
                List<FileInfo2> fileInfos = new TransferRecordDao().queryWhere("_media_type=? and _type=? and _state=?", new String[]{"1", "2", "2"});
                finalItems = groupRecordsByDate(fileInfos);

                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setItems(finalItems);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyState();
                    }
                });
            }
        });
    }


    /**
     * Sends the parent the count, the adapter's current selection, and whether this list is type
     * 1.
     */
    public void notifySelectionChanged(int size) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryVideoFragment) {
            ((HistoryVideoFragment) parentFragment).updateSelectionState(size, adapter.getSelected(), type == 1);
        }
    }

    public void notifyParentAction() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryVideoFragment) {
            ((HistoryVideoFragment) parentFragment).startMultiSelect();
        }
    }

    /**
     * Does nothing while the adapter is in select mode. Otherwise it calls select(null) and
     * redraws.
     */
    public void clearSelection() {
        if (adapter.isSelectMode()) {
            return;
        }
        adapter.select(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike clearSelection, this always clears the adapter's selection, and it does nothing when
     * no adapter exists yet.
     */
    public void resetSelection() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each menu id maps to one of four actions. Any other id is ignored.
     */
    public void handleMenuAction(int actionId) {
        if (actionId == R.id.ca) {
            removeSelectedRecords();
        } else if (actionId == R.id.de) {
            deleteSelectedFiles();
        } else if (actionId == R.id.lx) {
            shareSelectedFiles();
        } else if (actionId == R.id.m9) {
            shareSelectedVideos();
        }
    }

    private void shareSelectedFiles() {
        // Stops when nothing is selected, or when none of the selected files exists, in which case
        // hasNoExistingFiles has already shown a toast.
        ArrayList<FileInfo2> selected = adapter.getSelected();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        if (hasNoExistingFiles(selected)) {
            return;
        }
        // The raw list holds two kinds of items: a FileInfo with name, path and thumbnail path for
        // an APK, and a FileItem wrapping the File for anything else. Missing files are skipped.
        ArrayList files = new ArrayList();
        for (FileInfo2 fileInfo2 : selected) {
            File file = new File(fileInfo2.path);
            if (!file.exists()) continue;
            if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.name = file.getName();
                fileInfo.path = file.getAbsolutePath();
                fileInfo.thumbnail = PathUtils.getThumbPath(file.getAbsolutePath());
                files.add(fileInfo);
                continue;
            }
            FileItem fileItem = new FileItem();
            fileItem.file = file;
            files.add(fileItem);
        }
        // Any earlier content of TaskManager is replaced before either screen is started.
        TaskManager.getInstance().clear();
        TaskManager.getInstance().addAll(files);
        boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
        boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
        // From API 23, sending needs Wi-Fi, Bluetooth, GPS and the coarse location permission.
        // From API 26, an active hotspot also leads to the check screen.
        // Below 23, only Wi-Fi and Bluetooth are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission exists only from API 23, which is why it is called only inside
            // this branch. For example, on API 30 with Wi-Fi and Bluetooth on but GPS off,
            // ConnectionCheckActivity starts with code 1. With all checks passing and no hotspot,
            // the class chosen by ScanActivityChooser starts instead.
            boolean hasLocationPermission = getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            if (!wifiEnabled || !bluetoothEnabled || !AppSettingsUtil.isGpsEnabled(getActivity()) || !hasLocationPermission) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && HotspotManager.getInstance().isWifiApEnabled()) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                return;
            } else {
                startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                return;
            }
        } else if (!wifiEnabled || !bluetoothEnabled) {
            startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
            return;
        } else {
            startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
            return;
        }
    }


    /**
     * Stops at the first file that exists. With three records where only the second exists, it
     * checks two files and returns false. It returns true, after showing a toast, only when none
     * exists.
     */
    private boolean hasNoExistingFiles(ArrayList<FileInfo2> selected) {
        boolean hasExisting = false;
        for (FileInfo2 fileInfo : selected) {
            File file = new File(fileInfo.path);
            if (file.exists()) {
                hasExisting = true;
                break;
            }
        }
        if (!hasExisting) {
            Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }


    private void shareSelectedVideos() {
        ArrayList<FileInfo2> selected = adapter.getSelected();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        if (hasNoExistingFiles(selected)) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (FileInfo2 item : selected) {
            File file = new File(item.path);
            if (!file.exists()) continue;
            paths.add(item.path);
        }
        FileOpener.shareFiles(getActivity(), paths, "video/*");
    }

    /**
     * After confirmation, deletes each selected file and removes its record matched by both path
     * and date, so records of the same path with another date stay. A file goes to the media
     * scanner only when SizeFormatter.deleteFile removed it.
     */
    private void deleteSelectedFiles() {
        final ArrayList<FileInfo2> selected = adapter.getSelected();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        (new AlertDialog.Builder(this.getContext())).setTitle(R.string.cd).setMessage(R.string.cb).setNegativeButton(R.string.b2, null).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The application context is taken on the main thread while the fragment is
                // attached, and the background loop uses it instead of the fragment.
                final Context appContext = getContext().getApplicationContext();
                App.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        for (FileInfo2 fileInfo2 : selected) {
                            File file = new File(fileInfo2.path);
                            if (SizeFormatter.deleteFile(file)) {
                                MediaScannerConnection.scanFile(appContext, new String[]{fileInfo2.path}, null, null);
                            }
                            // The record is removed even when deleteFile returned false. The date
                            // is passed as a string to match the _date argument.
                            new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo2.path, fileInfo2.date + ""});
                        }

                        App.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // autoRefresh is cleared before requestHostRefresh so this
                                // fragment's onUpdate skips that round. loadByType then does the
                                // single reload after the selection is cleared and the parent's
                                // action mode has ended.
                                setAutoRefresh(false);
                                requestHostRefresh();
                                refreshParent();
                                adapter.clearSelection();
                                loadByType(type);
                            }
                        });
                    }
                });
            }
        }).show();
    }

    /**
     * Same flow as deleteSelectedFiles, with its own dialog texts, keeping the files and with no
     * media scan.
     */
    private void removeSelectedRecords() {
        final ArrayList<FileInfo2> selected = adapter.getSelected();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        (new AlertDialog.Builder(this.getContext())).setTitle(R.string.bd).setMessage(R.string.bc).setNegativeButton(R.string.b2, null).setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        for (FileInfo2 fileInfo2 : selected) {
                            // Only the records are removed. The files on disk stay, and no media
                            // scan runs.
                            new TransferRecordDao().deleteByClause("_path=? and _date=?", new String[]{fileInfo2.path, fileInfo2.date + ""});
                        }
                        App.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same order as in deleteSelectedFiles: clear the flag, notify the
                                // host, end the parent's action mode, clear the selection, then
                                // reload once.
                                setAutoRefresh(false);
                                requestHostRefresh();
                                refreshParent();
                                adapter.clearSelection();
                                loadByType(type);
                            }
                        });
                    }
                });
            }
        }).show();
    }

    /**
     * Ends the parent's action mode. onDestroyView does the same.
     */
    public void refreshParent() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryVideoFragment) {
            ((HistoryVideoFragment) parentFragment).finishActionMode();
        }
    }

    public void updateEmptyState() {
        // The list counts as empty when the adapter, its items or the item list is missing or
        // empty. emptyView is used without a null check, so this must run after onViewCreated.
        boolean isEmpty = adapter == null || adapter.getItems2() == null || adapter.getItems2().isEmpty();
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // While the list is empty, the parent is told to hide its select control.
        setParentEmpty(isEmpty);
    }

    private void setParentEmpty(boolean empty) {
        Fragment parentFragment = getParentFragment();
        if (!(parentFragment instanceof HistoryVideoFragment)) {
            return;
        }
        ((HistoryVideoFragment) parentFragment).setSelectHidden(empty);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only rows the adapter returns as a FileInfo2 with type 2 open a file. Headers, date
        // groups and other types do nothing, and a missing file shows a toast instead.
        Object item = adapter.getItem(position);
        if (!(item instanceof FileInfo2)) {
            return;
        }
        final FileInfo2 fileInfo = (FileInfo2) item;
        if (fileInfo.type != 2) {
            return;
        }
        File file = new File(fileInfo.path);
        if (!file.exists()) {
            Toast.makeText(getActivity(), this.getString(R.string.cy), Toast.LENGTH_SHORT).show();
            return;
        }
        FileOpener.openFile(getActivity(), file);
    }


    // Skips a single refresh after this fragment has already reloaded itself.
    @Override
    public void onUpdate() {
        // The flag is always set back to true afterwards, so only one update is skipped. After a
        // delete sets it to false, the host's next call skips loading, and the call after that
        // reloads.
        if (autoRefresh) {
            loadByType(type);
        }
        autoRefresh = true;
    }

    @Override
    public void onDestroyView() {
        // Ends the parent's action mode when this list's view is destroyed.
        super.onDestroyView();
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HistoryVideoFragment) {
            ((HistoryVideoFragment) parentFragment).finishActionMode();
        }
    }

}
