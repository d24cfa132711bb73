/*
 * Shows one history list of finished transfer records, either received or sent, grouped by day,
 * and runs bulk actions on the rows the user has selected. Records are read through
 * TransferRecordDao on a background thread. groupByDate turns them into a flat row list of day
 * groups, headers and tagged record pairs, which is handed to the adapter on the main thread.
 * Selection and action-mode state go to a HistoryAllFragment parent, while a HistoryActivity host
 * gets change notices and has this fragment registered as an UpdateListener whose onUpdate
 * reloads. Two event buses, registered in onCreateView and unregistered in onDestroyView, refresh
 * single rows when a check or bundle result arrives for a path.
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
import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.adapter.HistoryAdapter5;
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
import app.transfer.ScanActivityChooser;
import app.transfer.ConnectionHelper;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.FileTypeUtil;
import app.transfer.AppSettingsUtil;
import app.transfer.DateUtil;

import xyz.alsanex.sharesdk.task.FileEntry;

    /**
     * 历史列表
     */
    public class HistoryFileFragment extends BaseFragment implements HistoryActivity.UpdateListener, BaseRecyclerAdapter.ItemClickListener {

        /**
         * Chooses the list: 1 loads received records, and any other value loads sent ones. It is
         * read from the "type" argument, so without arguments it stays 0 and nothing is loaded
         * when the view is created.
         */
        public int fileType;

        /**
         * Created in onViewCreated. resetAdapter and updateEmptyState check it for null; the other
         * methods use it directly and so expect the view to exist.
         */
        public HistoryAdapter5 adapter;
        /**
         * Made visible when the grouped row list is null or empty. It is looked up in
         * onViewCreated, so updateEmptyState needs the view to exist first.
         */
        private View emptyView;
        /**
         * Created after loading starts in onViewCreated and released in onDestroyView.
         * onActivityResult forwards results to it.
         */
        private ConnectionHelper connectionHelper;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            FragmentActivity activity = getActivity();
            // Registration happens only for a HistoryActivity host, and onDetach undoes it with
            // the same type check.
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
         * 通知 Activity 历史记录已变更
         */
        public void notifyHistoryChanged() {
            // Asks the host to notify all its listeners, which can include this fragment. Callers
            // set refreshEnabled to false first, so this fragment's own onUpdate skips a reload
            // that they then run themselves.
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).notifyListeners();
            }
        }


        /**
         * One-shot switch: when false, the next onUpdate skips reloading and then sets it back to
         * true. This keeps a fragment that has just changed the data and reloads directly from
         * loading twice.
         */
        private boolean refreshEnabled = true;

        public void setRefreshEnabled(boolean enabled) {
            this.refreshEnabled = enabled;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Paired with the unregister calls in onDestroyView, so the @EventSubscribe handlers
            // below stay tied to the lifetime of the view and adapter.
            CheckEventBus.getInstance().register(this);
            BundleEventBus.getInstance().register(this);
            return inflater.inflate(R.layout.ez, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            emptyView = view.findViewById(R.id.e3);

            RecyclerView listView = view.findViewById(R.id.kb);
            listView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            // This fragment is passed to the adapter and is also set as its click listener, so
            // taps reach onItemClick.
            adapter = new HistoryAdapter5(this);
            listView.setAdapter(adapter);
            adapter.setItemClickListener(this);

            // 获取数据类型
            Bundle args = getArguments();
            // The first load needs the type argument. Without it, the list stays unloaded until
            // loadData runs, for example from onUpdate, which then uses type 0 and so loads the
            // sent list.
            if (args != null) {
                fileType = args.getInt("type");
                loadData(fileType);
            }

            connectionHelper = new ConnectionHelper(this);
        }

        public boolean isReceiveType() {
            // Same test loadData uses: only the value 1 counts as the received list.
            return fileType == 1;
        }

        public void loadData(final int fileType) {
            // Both branches return at once; the query runs on a background thread, and the adapter
            // is filled later on the main thread.
            if (fileType == 1){
                loadReceivedFiles();
            } else {
                loadSentFiles();
            }
        }

        private void loadReceivedFiles() {
            App.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The query runs off the main thread. Here state "2" is paired with type "1",
                    // while the sent list uses type "2".
                    TransferRecordDao dao = new TransferRecordDao();
                    List<FileInfo2> entities = dao.queryWhere("_state=? and _type=?",
                            new String[]{"2", "1"});
                    // Grouping also drops records whose file no longer exists, and it yields null
                    // if the query returned null.
                    final ArrayList<Object> items = groupByDate(entities);
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is changed only on the main thread. Afterwards, the
                            // empty view and the parent's select control are updated to match the
                            // new item list.
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();

                            updateEmptyState();
                        }
                    });
                }
            });
        }

        private void loadSentFiles() {
            App.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    TransferRecordDao dao = new TransferRecordDao();
                    // SQL binds "and" tighter than "or", so this matches state 2 with type 2, or
                    // state 4 with type 2. The four values bind in order to the four placeholders.
                    List<FileInfo2> entities = dao.queryWhere("_state=? and _type=? or _state=? and _type=?",
                            new String[]{
                                    "2",
                                    "2",
                                    "4",
                                    "2"
                            });
                    final ArrayList<Object> items = groupByDate(entities);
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

        /**
         * 条目选中变化时通知父 Fragment
         */
        public void onSelectionChanged(int count) {
            // Passes the selection count, the selected records and whether this is the received
            // list (fileType 1) to the parent.
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof HistoryAllFragment) {
                ((HistoryAllFragment) parentFragment).updateSelectionState(count, adapter.getSelectedItems(), fileType == 1);
            }
        }

        /**
         * Hands control to the parent's startMultiSelect; this fragment keeps no selection-mode
         * flag of its own.
         */
        public void onSelectionCleared() {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof HistoryAllFragment) {
                ((HistoryAllFragment) parentFragment).startMultiSelect();
            }
        }

        /**
         * 非多选模式时清除选中项
         */
        public void cancelSelection() {
            // Acts only outside multi-select mode, where the single selected row is cleared by
            // selecting null. In multi-select mode, the selection is left as it is.
            if (!adapter.isSelectionMode()) {
                adapter.selectItem(null);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * 重置 Adapter
         */
        public void resetAdapter() {
            // The null check lets this be called before onViewCreated has built the adapter.
            if (adapter != null) {
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
        }

        public void onActionSelected(int id) {
            // Dispatches action ids: ca removes records only, de deletes files and records, lx
            // resends, and m9 shares to other apps. Any other id is ignored.
            if (id == R.id.ca) {
                confirmRemoveRecords();
            } else if (id == R.id.de) {
                confirmDeleteFiles();
            } else if (id == R.id.lx) {
                sendFiles();
            } else if (id == R.id.m9) {
                shareToOtherApps();
            }
        }
        private void sendFiles() {
            final ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
                return;
            }
            // Stops with a toast only when none of the selected paths exists. If at least one
            // exists, the missing ones are skipped in the loop below.
            boolean isAllNotExists = true;
            for (FileInfo2 item : selectedItems) {
                if (new File(item.path).exists()) {
                    isAllNotExists = false;
                    break;
                }
            }
            if (isAllNotExists) {
                Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
                return;
            }
            // A raw list, because it mixes FileInfo and FileItem objects that are all handed to
            // TaskManager together.
            ArrayList fileItems = new ArrayList<>();
            for (FileInfo2 item : selectedItems) {
                File file = new File(item.path);
                if (file.exists()) {
                    // An apk file becomes a FileInfo. When the record's extra1Flag is set, its
                    // split files are also looked up from the apk path via FileInfo.getSplitFiles.
                    if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.name = file.getName();
                        fileInfo.path = file.getAbsolutePath();
                        fileInfo.size = PathUtils.getFileSize(file.getAbsolutePath());
                        if (item.extra1Flag) {
                            fileInfo.splitFiles = FileInfo.getSplitFiles(file.getAbsolutePath());
                        }
                        fileItems.add(fileInfo);
                    } else if (item.extra1Flag) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.name = item.name;
                        fileInfo.path = item.path + "/base.apk";
                        fileInfo.size = PathUtils.getFileSize(item.path + "/base.apk");

                        File[] children = file.listFiles();
                        if (children != null) {
                            HashSet<FileEntry> entries = new HashSet<>();
                            for (File child : children) {
                                entries.add(new FileEntry(child.getAbsolutePath(), child.length(), child.getName()));
                            }
                            fileInfo.splitFiles = entries;
                        }
                        fileItems.add(fileInfo);
                    } else {
                        // Everything else is sent as a plain FileItem wrapping the file.
                        FileItem fileItem = new FileItem();
                        fileItem.file = file;
                        fileItems.add(fileItem);
                    }
                }
            }

            // 清空任务管理器
            TaskManager.getInstance().clear();

            // The queue was cleared just before, so it holds only this selection.
            TaskManager.getInstance().addAll(fileItems);
            final boolean isWifiEnable = WifiHelper.getInstance().isWifiEnabled();
            final boolean isBlueToothEnable = AppSettingsUtil.isBluetoothEnabled();
            // From API 23, going straight to the scan screen also needs GPS on and the
            // coarse-location permission. If any condition is missing, the user goes to
            // ConnectionCheckActivity with code 1 instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean hasPermission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // 6.0 & 6.0以上，需要先检测gps
                if (isWifiEnable && isBlueToothEnable && AppSettingsUtil.isGpsEnabled(getActivity()) && hasPermission) {
                    // 8.0 及以上热点打开时走连接提示
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && HotspotManager.getInstance().isWifiApEnabled()) {
                        // Even when every condition is met, on API 26 and above an enabled hotspot
                        // routes to the same check screen.
                        startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                    } else {
                        startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                    }
                } else {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                }
            } else {
                // Below API 23, only Wi-Fi and Bluetooth are checked before scanning.
                if (isWifiEnable && isBlueToothEnable) {
                    startActivity(new Intent(getActivity(), ScanActivityChooser.getActivityClass()));
                } else {
                    startActivity(new Intent(getActivity(), ConnectionCheckActivity.class).putExtra("code", 1));
                }
            }
        }
        private void shareToOtherApps() {
            final ArrayList<FileInfo2> selectedItems = adapter.getSelectedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
                return;
            }
            boolean isAllNotExists = true;
            for (FileInfo2 item : selectedItems) {
                if (new File(item.path).exists()) {
                    isAllNotExists = false;
                    break;
                }
            }
            if (isAllNotExists) {
                Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<String> paths = new ArrayList<>();
            // Set if any existing selected path is a directory. Sharing is then refused with a
            // toast, even when the other selected items are files, and nothing is shared.
            boolean hasDir = false;
            for (FileInfo2 item : selectedItems) {
                File file = new File(item.path);
                if (file.exists()) {
                    paths.add(item.path);
                    if (file.isDirectory()) {
                        hasDir = true;
                    }
                }
            }

            if (hasDir) {
                Toast.makeText(getActivity(), getString(R.string.d0), Toast.LENGTH_SHORT).show();
                return;
            }

            FileOpener.shareFiles(getActivity(), paths, "*/*");
        }

        // 删除选中的文件及记录
        private void confirmDeleteFiles() {
            final ArrayList<FileInfo2> checkedItems = adapter.getSelectedItems();
            if (checkedItems == null || checkedItems.isEmpty()) {
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.cd)
                    .setMessage(R.string.cb)
                    .setNegativeButton(R.string.b2, null)
                    .setPositiveButton(R.string.ca, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If checkStoragePermission returns false, nothing is deleted and the
                            // dialog just closes.
                            if (checkStoragePermission()) {
                                // A copy is taken so the background loop works on its own list,
                                // independent of later changes to the adapter's selection.
                                final ArrayList<FileInfo2> selectedItems = new ArrayList<>();
                                selectedItems.addAll(checkedItems);
                                // The application context outlives the fragment, so the media scan
                                // can still run if the fragment goes away while the loop is
                                // working.
                                final Context appContext = getContext().getApplicationContext();
                                App.getInstance().runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 删除文件
                                        for (FileInfo2 entity : selectedItems) {
                                            File file = new File(entity.path);
                                            // The media store is rescanned only for paths that
                                            // were actually deleted, so its index drops the
                                            // removed file.
                                            if (SizeFormatter.deleteFile(file)) {
                                                MediaScannerConnection.scanFile(appContext, new String[]{entity.path}, null, null);
                                            }
                                            // The record is removed whether or not the file
                                            // deletion succeeded. It is matched by path and by
                                            // date as text, so records of the same path at
                                            // different times are told apart.
                                            TransferRecordDao recordDao = new TransferRecordDao();
                                            recordDao.deleteByClause("_path=? and _date=?", new String[]{entity.path, entity.date + ""});
                                        }

                                        App.getInstance().runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Order matters: refresh is disabled before the host
                                                // notifies listeners, then the parent's action mode
                                                // ends, the selection is cleared, and one direct
                                                // reload runs.
                                                setRefreshEnabled(false);
                                                notifyHistoryChanged();
                                                notifyParentDataChanged();
                                                adapter.clearSelection();
                                                loadData(fileType);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }).show();
        }
        // 删除列表记录
        private void confirmRemoveRecords() {
            final ArrayList<FileInfo2> checkedItems = adapter.getSelectedItems();
            if (checkedItems == null || checkedItems.isEmpty()) {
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
                                    // Only records are removed here; the files stay on disk. The
                                    // copy keeps the loop independent of the adapter's selection.
                                    ArrayList<FileInfo2> items = new ArrayList<>();
                                    items.addAll(checkedItems);
                                    for (FileInfo2 item : items) {
                                        // 删除记录
                                        TransferRecordDao recordDao = new TransferRecordDao();
                                        recordDao.deleteByClause("_path=? and _date=?", new String[]{item.path, item.date + ""});
                                    }
                                    App.getInstance().runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same main-thread sequence as after deleting files,
                                            // so the list reloads once.
                                            setRefreshEnabled(false);
                                            notifyHistoryChanged();
                                            notifyParentDataChanged();
                                            adapter.clearSelection();
                                            loadData(fileType);
                                        }
                                    });
                                }
                            });
                        }
                    }).show();
        }

        // 退出多选模式相关通知
        public void notifyParentDataChanged() {
            // Ends the parent's action mode. It is also called from onDestroyView, so the mode
            // does not outlive this list.
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof HistoryAllFragment) {
                ((HistoryAllFragment) parentFragment).finishActionMode();
            }
        }

        public ConnectionHelper getConnectionHelper() {
            return connectionHelper;
        }

        @EventSubscribe
        public void onReceiveCheckEvent(CheckEventBus.CheckEvent result) {
            if (result.path != null) {
                // Only Pair rows carry a record, so DateGroup and GroupHeader rows are skipped.
                // The first matching row is refreshed with payload 4465, using its index in this
                // list as the adapter position.
                List<Object> items = adapter.getItems2();
                if (items == null) {
                    return;
                }
                for (Object row : items) {
                    FileInfo2 entity = null;
                    if (row instanceof Pair) {
                        entity = (FileInfo2) ((Pair) row).second;
                    }
                    // Rows with extra1Flag set are never matched by check events, unlike bundle
                    // events below.
                    if (entity != null && !entity.extra1Flag && result.path.equals(entity.path)) {
                        adapter.notifyItemChanged(items.indexOf(row), 4465);
                        break;
                    }
                }
            }
        }
        @EventSubscribe
        public void onReceiveBundleResult(BundleEventBus.BundleEvent event) {
            // Only failures are handled; a successful result leaves the list unchanged.
            if (!event.success) {
                List<Object> items = adapter.getItems2();
                if (items == null) {
                    return;
                }
                for (Object row : items) {
                    FileInfo2 entity = null;
                    if (row instanceof Pair) {
                        entity = (FileInfo2) ((Pair) row).second;
                    }
                    // TextUtils.equals also accepts null, so a null event path matches only a
                    // record whose path is null.
                    if (entity != null && TextUtils.equals(event.path, entity.path)) {
                        // 记录处理失败的路径
                        PathRegistry.add(entity.path);
                        adapter.notifyItemChanged(items.indexOf(row), 4465);
                        break;
                    }
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Pairs with the registrations in onCreateView. The helper is released because the
            // next onViewCreated creates a new one.
            CheckEventBus.getInstance().unregister(this);
            BundleEventBus.getInstance().unregister(this);
            if (connectionHelper != null) {
                connectionHelper.release();
            }
            // Ends the parent's action mode as the list goes away.
            notifyParentDataChanged();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwards every result to the connection helper, which exists once onViewCreated has
            // run.
            connectionHelper.onActivityResult(requestCode, resultCode, data);
        }

        public void updateEmptyState() {
            // A null item list counts as empty too, and that is what groupByDate returns for a
            // null query result.
            boolean isEmpty = adapter == null || adapter.getItems2() == null || adapter.getItems2().isEmpty();
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            // The parent hides its select control while this list is empty.
            notifyParentEmpty(isEmpty);
        }

        private void notifyParentEmpty(boolean empty) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof HistoryAllFragment) {
                ((HistoryAllFragment) parentFragment).setSelectHidden(empty);
            }
        }

        /**
         * Builds the flat row list for the adapter. For each day, newest first, it adds a
         * DateGroup, then a GroupHeader, then one Pair per record tagged 1, with the day's last
         * record tagged -2. Example: two existing records on one day, of sizes 100 and 300, give a
         * DateGroup, then a GroupHeader with count 2, totalSize 400 and the first record's name,
         * then Pair(1, first) and Pair(-2, second).
         */
        public ArrayList<Object> groupByDate(List<FileInfo2> entities) {
            if (entities == null) {
                return null;
            }
            // 按日期分组
            HashMap<Long, ArrayList> dayMap = new HashMap<>();
            for (FileInfo2 entity : entities) {
                File file = new File(entity.path);
                // Records whose file is missing are dropped, so a day with only missing files gets
                // no rows at all.
                if (file.exists()) {
                    // Keyed by the start of the record's day, so all times within one day share a
                    // key and one group.
                    Long date = DateUtil.getDayStart(entity.date);
                    if (dayMap.containsKey(date)) {
                        dayMap.get(date).add(entity);
                    } else {
                        ArrayList<FileInfo2> dayRecords = new ArrayList<>();
                        dayRecords.add(entity);
                        dayMap.put(date, dayRecords);
                    }
                }
            }
            ArrayList<Map.Entry<Long, ArrayList>> entries = new ArrayList<>();
            for (Map.Entry<Long, ArrayList> entry : dayMap.entrySet()) {
                entries.add(entry);
            }
            // 倒序排序
            Collections.sort(entries, Collections.reverseOrder(new Comparator<Map.Entry<Long, ArrayList>>() {
                @Override
                public int compare(Map.Entry<Long, ArrayList> o1, Map.Entry<Long, ArrayList> o2) {
                    // null - 默认null小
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
                    } else {
                        return 0;
                    }
                }
            }));
            ArrayList<Object> rows = new ArrayList<>();
            for (Map.Entry<Long, ArrayList> entry : entries) {
                DateGroup dateGroup = new DateGroup();
                dateGroup.date = entry.getKey();
                // The DateGroup holds the same list that the header and pairs below are built
                // from.
                dateGroup.items = entry.getValue();
                rows.add(dateGroup);

                ArrayList<FileInfo2> records = new ArrayList<>();
                for (Object value : entry.getValue()) {
                    records.add((FileInfo2) value);
                }
                // 再添加头部
                if (records.size() > 0) {
                    GroupHeader header = new GroupHeader();
                    header.count = records.size();
                    long size = 0;
                    for (FileInfo2 item : records) {
                        size += item.size;
                    }
                    header.totalSize = size;
                    header.name = records.get(0).name;
                    rows.add(header);

                    for (FileInfo2 item : records) {
                        // 最后一项标记为 -2，其余为 1
                        if(records.indexOf(item) == records.size() - 1){
                            rows.add(Pair.create(-2, item));
                        } else {
                            rows.add(Pair.create(1, item));
                        }
                    }
                }
            }
            return rows;
        }

        @Override
        public void onItemClick(View view, int position) {
            // Only Pair rows react; taps on DateGroup and GroupHeader rows do nothing.
            Object item = adapter.getItem(position);
            if (item instanceof Pair) {
                Pair<Integer, FileInfo2> pair = (Pair<Integer, FileInfo2>) item;
                // Only rows of state 2 respond to clicks, and other states are ignored.
                if (pair.second.state == 2) {
                    // 判断文件是否存在
                    File file = new File(pair.second.path);
                    // A missing file shows the same toast that the bulk actions use.
                    if (!file.exists()) {
                        Toast.makeText(getActivity(), getString(R.string.cy), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Directories open in OpenDirActivity, which is given their absolute path;
                    // files are handed to FileOpener.
                    if (file.isDirectory()) {
                        startActivity(new Intent(getActivity(), OpenDirActivity.class).putExtra("path", file.getAbsolutePath()));
                    } else {
                        FileOpener.openFile(getActivity(), file);
                    }
                }
            }

        }

        @Override
        public void onUpdate() {
            // Skips one reload right after this fragment's own delete, which reloads directly. The
            // flag is re-armed either way, so later updates reload as usual.
            if (refreshEnabled) {
                loadData(fileType);
            }
            refreshEnabled = true;
        }
    }
