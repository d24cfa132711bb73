/*
 * Shows the device's transfer history, grouped by day with the newest day first, and acts on the
 * user's selection. Each load runs the TransferRecordDao query on a background thread, turns the
 * records into rows with groupByDate, and then hands the rows to HistoryAdapter2 on the main
 * thread and updates the empty view. The fragment joins HistoryActivity's listener set between
 * onAttach and onDetach, and it is registered on the check and bundle event buses from
 * onCreateView until onDestroyView. Menu actions from the parent HistoryFragment come in through
 * onActionSelected, and after a delete the fragment reloads the list and notifies the activity and
 * the parent. The needRefresh flag lets a delete suppress one onUpdate reload.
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
import android.text.TextUtils;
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
import com.Game.Share.File.Transfer.adapter.HistoryAdapter2;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.transfer.HotspotManager;
import app.transfer.WifiHelper;
import app.transfer.EventSubscribe;
import app.transfer.BundleEventBus;
import app.transfer.CheckEventBus;
import app.transfer.PathRegistry;
import app.transfer.TransferRecordDao;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.ScanActivityChooser;
import app.transfer.ConnectionHelper;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.AppSettingsUtil;
import app.transfer.DateUtil;

import xyz.alsanex.sharesdk.task.FileEntry;

/*
 * Displays a list of transfer history records based on the specified file type
 */
public class TransferListFragment extends BaseFragment implements HistoryActivity.UpdateListener, BaseRecyclerAdapter.ItemClickListener {

    /**
     * Shown by updateEmptyState when the adapter has no rows or a null list, and hidden otherwise.
     */
    private View    emptyView;
    /**
     * Read from the "type" argument in onViewCreated and 0 if there are no arguments. The value 2
     * selects the extended query, and the value 1 is reported to the parent as a boolean in
     * notifyParentSelection and isTypeOne.
     */
    public  int     fileType;
    /**
     * Read and reset by onUpdate. The delete paths set it to false just before they notify the
     * activity.
     */
    private boolean needRefresh = true;
    
    public void setNeedRefresh(final boolean needRefresh) {
        this.needRefresh = needRefresh;
    }
    
    /**
     * Registers with the hosting HistoryActivity so that its notifyListeners can reach onUpdate.
     * Other hosts are ignored.
     */
    @Override public void onAttach(final Context context) {
        super.onAttach(context);
        final FragmentActivity act = getActivity();
        if (act instanceof HistoryActivity) {
            ((HistoryActivity) act).addListener(this);
        }
    }
    
    /**
     * Counterpart of onAttach. It removes this fragment from the activity's listeners so a
     * detached fragment gets no more onUpdate calls.
     */
    @Override public void onDetach() {
        super.onDetach();
        final FragmentActivity act = getActivity();
        if (act instanceof HistoryActivity) {
            ((HistoryActivity) act).removeListener(this);
        }
    }

    /**
     * Created in onViewCreated. clearSelection, the event handlers and the action methods
     * dereference it without a null check, so they depend on the view having been created first.
     */
    public HistoryAdapter2 adapter;
    
    /**
     * Created at the end of onViewCreated and released in onDestroyView. It also receives
     * forwarded activity results and opens APKs for sendFile and sendFiles.
     */
    private ConnectionHelper transferHelper;
    
    /**
     * Both delete flows call this after setNeedRefresh(false), so that other history listeners can
     * update.
     */
    public void notifyHistoryChanged() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).notifyListeners();
        }
    }    
    /**
     * Runs only outside multi-select mode. There it drops the single selected item by passing null
     * and redraws every row.
     */
    public void clearSelection() {
        if (!adapter.isSelectMode()) {
            adapter.selectItem(null);
            adapter.notifyDataSetChanged();
        }
    }
    public boolean isTypeOne() {
        return fileType == 1;
    }
    
    /**
     * The bus registrations made here are undone in onDestroyView, so events are only delivered
     * while a view exists.
     */
    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                       final Bundle savedInstanceState) {
        CheckEventBus.getInstance().register(this);
        BundleEventBus.getInstance().register(this);
        return inflater.inflate(R.layout.ez, container, false);
    }
    
    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.e3);
        final RecyclerView recyclerView = view.findViewById(R.id.kb);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        adapter = new HistoryAdapter2(this);
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(this);
        // Without arguments, fileType stays 0 and nothing is loaded. The load is asynchronous, so
        // the helper below is created before any rows arrive.
        final Bundle args = getArguments();
        if (args != null) {
            fileType = args.getInt("type");
            loadForType(fileType);
        }
        transferHelper = new ConnectionHelper(this);
    }
    
    /**
     * Adapter rows mix DateGroup, GroupHeader and Pair objects, and only a Pair carries a
     * FileInfo2 as its second value. Records with extra1Flag set are skipped. Only the first row
     * whose path matches is updated, with a payload, so RecyclerView can rebind just that row. A
     * record listed under two days is therefore refreshed once.
     */
    @EventSubscribe
    public void onReceiveCheckEvent(final CheckEventBus.CheckEvent e) {
        if (e.path != null) {
            final List<Object> rows = adapter.getItems2();
            if (rows != null) {
                for (final Object row : rows) {
                    FileInfo2 info = null;
                    if (row instanceof Pair) {
                        info = (FileInfo2) ((Pair) row).second;
                    }
                    if (info != null && !info.extra1Flag) {
                        if (e.path.equals(info.path)) {
                            adapter.notifyItemChanged(rows.indexOf(row), Integer.valueOf(0x3F24));
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Acts only on failed results. TextUtils.equals lets a null event path match a null record
     * path. The matching path is added to PathRegistry before the row is updated, so the rebind
     * can see it. Later rows with the same path are left untouched.
     */
    @EventSubscribe
    public void onReceiveBundleResult(final BundleEventBus.BundleEvent e) {
        if (!e.success) {
            final List<Object> rows = adapter.getItems2();
            if (rows != null) {
                for (final Object row : rows) {
                    FileInfo2 info = null;
                    if (row instanceof Pair) {
                        info = (FileInfo2) ((Pair) row).second;
                    }
                    if (info != null) {
                        if (TextUtils.equals(e.path, info.path)) {
                            PathRegistry.add(info.path);
                            adapter.notifyItemChanged(rows.indexOf(row), Integer.valueOf(0x1171));
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Unregisters both buses and releases the helper, then asks the parent HistoryFragment to
     * finish its action mode so no selection survives the view.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        CheckEventBus.getInstance().unregister(this);
        BundleEventBus.getInstance().unregister(this);
        if (transferHelper != null) {
            transferHelper.release();
        }
        notifyParentRefresh();
    }
    /*
     * Loads the records for the given type
     */
    public void loadForType(final int type) {
        // Only the value 2 takes the extended query. Every other value, including the default 0,
        // uses the default query.
        if (type == 2) {
            loadExtendedList();
        } else {
            loadDefaultList();
        }
    }
    /**
     * The query and groupByDate run off the main thread because groupByDate checks every record's
     * file on disk. The adapter is touched only in the main-thread runnable. If the query returned
     * null, the adapter receives null, and updateEmptyState counts that as empty.
     */
    private void loadDefaultList() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Matches records whose path ends in .apk with _type 1 and _state 2.
                final TransferRecordDao dao = new TransferRecordDao();
                final List<FileInfo2> records = dao.queryWhere(
                    "_path like ? and _type=? and _state=?",
                    new String[]{"%.apk", "1", "2"}
                );
                final ArrayList<Object> items = groupByDate(records);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override public void run() {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        
        
        });
    }
    private void loadExtendedList() {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                final TransferRecordDao dao=new TransferRecordDao();
                // SQL AND binds tighter than OR. The clause therefore reads as (.apk path with
                // _type 2 and _state 2) OR (_type 2 with _state 2 and KEY_EXTRA_1 equal to 1).
                // Records of the second kind need not end in .apk.
                final List<FileInfo2> records = dao.queryWhere(
                    "_path like ? and _type=? and _state=? or _type=? and _state=? and KEY_EXTRA_1=?",
                    new String[]{"%.apk", "2", "2", "2", "2", "1"}
                );
                final ArrayList<Object> items = groupByDate(records);
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override public void run() {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
            }
        });
    }

    /**
     * Builds the flat row list for the adapter, returning null when the query gave null. Records
     * whose file is gone are dropped, the rest are bucketed by DateUtil.getDayStart(date), and days are
     * emitted newest first. Each day yields a DateGroup, then a GroupHeader, then one Pair per
     * record. Example: one day with records of size 10, 20 and 30 gives DateGroup, header(count 3,
     * totalSize 60, title of the first), Pair(1,a), Pair(1,b), Pair(-2,c).
     */
    public ArrayList<Object> groupByDate(final List<FileInfo2> list) {
        if (list == null) {
            return null;
        }
        final HashMap<Long, ArrayList<FileInfo2>> dayMap = new HashMap<>();
        for (final FileInfo2 info : list) {
            // A record whose file has been removed is left out of the list but stays in the
            // database.
            if (new File(info.path).exists()) {
                // Records from the same day share one key, so they land in one bucket whatever
                // their time of day.
                final Long key = DateUtil.getDayStart(info.date);
                if (dayMap.containsKey(key)) {
                    final ArrayList<FileInfo2> dayRecords = dayMap.get(key);
                    dayRecords.add(info);
                } else {
                    final ArrayList<FileInfo2> dayRecords = new ArrayList<>();
                    dayRecords.add(info);
                    dayMap.put(key, dayRecords);
                }
            }
        }
        final ArrayList<Map.Entry<Long, ArrayList<FileInfo2>>> entries = new ArrayList<>();
        for (final Map.Entry<Long, ArrayList<FileInfo2>> entry : dayMap.entrySet()) {
            entries.add(entry);
        }
        // The comparator orders keys in ascending order, and reverseOrder flips it, so a larger
        // day key (a later day) comes first. For example, keys 200 and 100 come out as 200, 100.
        Collections.sort(entries, Collections.reverseOrder(
            new Comparator<Map.Entry<Long, ArrayList<FileInfo2>>>() {
                @Override
                public int compare(final Map.Entry<Long, ArrayList<FileInfo2>> m1,
                                   final Map.Entry<Long, ArrayList<FileInfo2>> m2) {
                    if (m1 == null) {
                        return -1;
                    }
                    if (m2 == null) {
                        return 1;
                    }
                    if (m1 == m2) {
                        return 0;
                    }
                    if (m1.getKey() < m2.getKey()) {
                        return -1;
                    } else if (m1.getKey() > m2.getKey()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        ));
        final ArrayList<Object> items = new ArrayList<>();
        for (final Map.Entry<Long, ArrayList<FileInfo2>> entry : entries) {
            final DateGroup dateGroup = new DateGroup();
            dateGroup.date = entry.getKey();
            // DateGroup holds the same list object that is stored in dayMap. dayRecords below is a
            // separate copy used to build the header and the rows.
            dateGroup.items = entry.getValue();
            items.add(dateGroup);
            final ArrayList<FileInfo2> dayRecords = new ArrayList<>();
            for (FileInfo2 info : entry.getValue()) {
                dayRecords.add(info);
            }
            if (dayRecords.size() > 0) {
                final GroupHeader header = new GroupHeader();
                header.count = dayRecords.size();
                long total = 0;
                for (final FileInfo2 info : dayRecords) {
                    total += info.size;
                }
                header.totalSize = total;
                // The header takes its title from the first record of the day in query order.
                header.name = dayRecords.get(0).name;
                items.add(header);
                for (FileInfo2 info : dayRecords) {
                    // The day's last record is tagged -2 and every earlier one is tagged 1. For
                    // three records a, b and c, that gives 1, 1, -2.
                    if (dayRecords.indexOf(info) == dayRecords.size() - 1) {
                        items.add(Pair.create(-2, info));
                    } else {
                        items.add(Pair.create(1, info));
                    }
                }
            }
        }
        return items;
    }
    /*
     * Notify the parent fragment that the selection has changed.
     */
    public void notifyParentSelection(final int count ) {
        final Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment) {
            final ArrayList<FileInfo2> items=adapter.getSelectedItems();
            ((HistoryFragment) parent).onSelectionChanged(count, items,fileType==1);
        }
    }
    /*
     * Asks the parent fragment to start multi-select mode.
     */
    public void notifyParentAction() {
        final Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment) {
            ((HistoryFragment) parent).startMultiSelect();
        }
    }    
    /*
     * Clears the adapter's selection and redraws the list.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }
    /*
     * Respond to menu actions
     */
    public void onActionSelected(final int actionId) {
        if (actionId == R.id.ca) {
            confirmDeleteRecords();
        }else if (actionId == R.id.de) {
            confirmDeleteApk();
        }else if(actionId == R.id.lx){
            sendSelectedFiles();
        }else if (actionId == R.id.m9) {
            shareSelectedFiles();
        }
    }
    /**
     * Rebuilds the task list from the selection and then opens either the connection-check screen
     * or the scanner. It returns early without a message when the selection is empty, and with a
     * message when none of the selected files exist.
     */
    private void sendSelectedFiles() {
        final ArrayList<FileInfo2> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        if (noFilesExist(items)) {
            return;
        }
        final ArrayList<TransferItem> transferItems=new ArrayList<>();
        // Selected entries whose file no longer exists are skipped. An existing APK file becomes a
        // FileInfo. If the record has extra1Flag, that FileInfo also lists children from
        // FileInfo.listChildren.
        for (final FileInfo2 item : items) {
            final File file = new File(item.path);
            if (file.exists()) {
                if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                    final FileInfo info = new FileInfo();
                    info.name = file.getName();
                    info.path = file.getAbsolutePath();
                    info.modifiedTime = PathUtils.getModifiedTime(file.getAbsolutePath());
                    if(item.extra1Flag){
                        info.children= FileInfo.listChildren(file.getAbsolutePath());
                    }
                    transferItems.add(info);
                } else {
                    // A non-APK path with extra1Flag is sent as the base.apk inside it, with one
                    // FileEntry for each entry listFiles returns. If listFiles gives null, for
                    // example when the path is not a directory, children stays unset.
                    if(item.extra1Flag) {
                        final FileInfo info=new FileInfo();
                        info.name=item.name;
                        info.path=item.path+"/base.apk";
                        info.modifiedTime=PathUtils.getModifiedTime(item.path+"/base.apk");
                        final File[] children=file.listFiles();
                        if(children!=null){
                            final HashSet<FileEntry> entries=new HashSet<>();
                            for(final File child:children){
                                entries.add(new FileEntry(child.getAbsolutePath(),child.length(),child.getName()));
                            }
                            info.children=entries;
                        }
                        transferItems.add(info);
                    }else {
                        // Any other existing file is sent as a plain FileItem.
                        final FileItem fileItem = new FileItem();
                        fileItem.file = file;
                        transferItems.add(fileItem);
                    }
                }
            }
        }
        // Clearing first means the queue holds only this selection and none of any earlier one.
        TaskManager.getInstance().clear();
        TaskManager.getInstance().addAll(transferItems);
        final boolean wifiOff  = !WifiHelper.getInstance().isWifiEnabled();
        final boolean bluetoothOff  = !AppSettingsUtil.isBluetoothEnabled();
        boolean locationReady = false;
        // Location, including GPS and the coarse-location permission, is checked only from API 23.
        // Older devices need only Wi-Fi and Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasLocationPermission = getActivity().checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            if (AppSettingsUtil.isGpsEnabled(getActivity()) && hasLocationPermission) {
                locationReady = true;
            }
            // locationReady is true only when GPS is on and coarse location is granted, so the check
            // screen opens if Wi-Fi, Bluetooth or location is not ready.
            if (wifiOff || bluetoothOff || !locationReady) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class)
                        .putExtra("code", 1));
            } else {
                // From API 26, an enabled Wi-Fi hotspot also sends the user to the check screen,
                // and the scanner is not opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(HotspotManager.getInstance().isWifiApEnabled()) {
                        startActivity(new Intent(getActivity(), ConnectionCheckActivity.class)
                                .putExtra("code", 1));
                        return;
                    }
                }
                startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
            }
        }else{
            if (wifiOff || bluetoothOff) {
                startActivity(new Intent(getActivity(), ConnectionCheckActivity.class)
                        .putExtra("code", 1));
            } else{
                startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
            }
        }
    }
    /*
     * Shares the selected files that still exist.
     */
    private void shareSelectedFiles() {
        final ArrayList<FileInfo2> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        if (noFilesExist(items)){
            return;
        }
        final ArrayList<String> paths=new ArrayList<>();
        for(final FileInfo2 item:items){
            final File file=new File(item.path);
            if(file.exists()) {
                paths.add(item.path);
            }
        }
        // Every shared path gets the APK MIME type, whatever the file is.
        FileOpener.shareFiles(getActivity(),paths, "application/vnd.android.package-archive");
    }
    /**
     * Returns true, and shows a toast, only when none of the items has an existing file. It stops
     * scanning at the first file that exists, so a partly deleted selection still goes ahead.
     */
    private boolean noFilesExist(final ArrayList<FileInfo2> items){
        boolean allDeleted = true;
        for (final FileInfo2 item : items) {
            final File file = new File(item.path);
            if (file.exists()) {
                allDeleted = false;
                break;
            }
        }
        if (allDeleted) {
            Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
        }
        return allDeleted;
    }
    /**
     * After confirmation, each selected record's file and database row are deleted on a background
     * thread. The row is removed even if the file delete fails, and it is matched on both path and
     * date, with the date as a string. The application context is captured before the dialog so
     * the background work does not use the fragment's context.
     */
    private void confirmDeleteApk() {
        final ArrayList<FileInfo2> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        final Context appContext = getContext().getApplicationContext();
        new AlertDialog.Builder(getContext()).setTitle(R.string.cd)
                .setMessage(R.string.cb).setNegativeButton(getString(R.string.b2), null)
                .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                for (final FileInfo2 item : items) {
                                    final File file = new File(item.path);
                                    // Deleted files are rescanned so the media store reflects the
                                    // file's current state.
                                    if (SizeFormatter.deleteFile(file)) {
                                        MediaScannerConnection.scanFile(appContext,
                                                new String[]{item.path}, null,
                                                null);
                                    }
                                    final TransferRecordDao dao = new TransferRecordDao();
                                    dao.deleteByClause("_path=? and _date=?",
                                            new String[]{item.path, item.date + ""});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override public void run() {
                                        // needRefresh is cleared before the activity is notified.
                                        // If that notification reaches this fragment's onUpdate,
                                        // the flag makes it skip one reload, because loadForType
                                        // below reloads anyway. Then the parent's action mode is
                                        // closed and the selection is cleared.
                                        setNeedRefresh(false);
                                        notifyHistoryChanged();
                                        notifyParentRefresh();
                                        adapter.clearSelection();
                                        loadForType(fileType);
                                    }
                                });
                            }
                        
                        
                        });
                    }
                }).show();
    }
    /**
     * Same flow as confirmDeleteApk, but it removes only the history rows and leaves the files on
     * disk.
     */
    private void confirmDeleteRecords() {
        final ArrayList<FileInfo2> items = adapter.getSelectedItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getContext()).setTitle(R.string.bd)
                .setMessage(R.string.bc).setNegativeButton(getString(R.string.b2), null)
                .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        App.getInstance().runInBackground(new Runnable() {
                            @Override public void run() {
                                for (final FileInfo2 item : items) {
                                    final TransferRecordDao dao = new TransferRecordDao();
                                    dao.deleteByClause("_path=? and _date=?",
                                            new String[]{item.path, item.date + ""});
                                }
                                App.getInstance().runOnMainThread(new Runnable() {
                                    @Override public void run() {
                                        setNeedRefresh(false);
                                        notifyHistoryChanged();
                                        notifyParentRefresh();
                                        adapter.clearSelection();
                                        loadForType(fileType);
                                    }
                                });
                            }
                        
                        
                        });
                    }
                }).show();
    }
    /*
     * Asks the parent fragment to finish its action mode.
     */
    public void notifyParentRefresh() {
        final Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment) {
            ((HistoryFragment) parent).finishActionMode();
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        transferHelper.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The parent hides its select control whenever this list is empty, so selection cannot start
     * on an empty list.
     */
    public void updateEmptyState() {
        final boolean empty = adapter == null || adapter.getItems2() == null || adapter.getItems2().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        notifyParentEmpty(empty);
    }
    private void notifyParentEmpty(final boolean empty) {
        final Fragment parent = getParentFragment();
        if (parent instanceof HistoryFragment) {
            ((HistoryFragment) parent).setSelectHidden(empty);
        }
    }
    
    /**
     * Acts only when the adapter gives back a FileInfo2 at that position and its type is 2. Any
     * other row is ignored. A missing file shows a toast instead of being opened.
     */
    @Override public void onItemClick(final View view, final int position) {
        final Object obj = adapter.getItem(position);
        if (obj instanceof FileInfo2) {
            final FileInfo2 item = (FileInfo2) obj;
            if (item.type == 2) {
                final String path = item.path;
                final File file = new File(path);
                if (!file.exists()) {
                    Toast.makeText(getActivity(), getString(R.string.cy),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                sendFile(path);
            }
        }
    }
    /**
     * Both send methods hand the path or paths to transferHelper, which must already exist.
     */
    public void sendFile(final String filePath) {
        transferHelper.openApk(filePath);
    }
    public void sendFiles(final List<String> paths) {
        transferHelper.openApks(paths);
    }
    /**
     * Called through HistoryActivity's listener set. It reloads the current type unless a delete
     * has just set the flag to false.
     */
    @Override public void onUpdate() {
        if(needRefresh){
            loadForType(fileType);
        }
        // A skipped refresh only applies once
        needRefresh = true;
    }
}
