/*
 * Collects transferable items from six category sources, then filters them by the search text and
 * shows the matches in a list whose selection lives in TaskManager. Each source is read from
 * FileCache or, when its cache is null, loaded through FileCategoryLoader and cached; every report
 * goes through onSourceLoaded, and searching starts only once six reports have arrived. Each
 * search runs on its own SearchThread, which matches names, adds file-system paths from
 * FileTypeUtil.findFilePaths and posts the results to the main thread only if it is still the
 * latest search. TaskManager callbacks keep the delete and send buttons and the select-all box in
 * step with the selection. The send button picks the next screen from the "action_" extra, and any
 * SharedStore Slot event finishes this activity.
 */
package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.adapter.SearchAdapter;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.transfer.ApAddressHelper;
import app.transfer.EventSubscribe;
import app.transfer.FileCategoryLoader;
import app.transfer.FileCache;
import app.transfer.FileTypeUtil;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.MimeTypes;
import app.transfer.SharedStore;
import app.transfer.TaskDialog;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.VpnWarningDialog;
import app.transfer.ScanActivityChooser;

public class SearchActivity extends ParentActivity implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TaskManager.TaskListener {
    public SearchAdapter adapter;
    public AppCompatEditText searchEdit;
    public ProgressBar progressBar;
    public TextView countText;
    public AppCompatCheckBox selectAllBox;
    private TextView deleteButton;
    /**
     * Set once loadedSources reaches 6; until then afterTextChanged only shows the progress bar,
     * and onSourceLoaded runs the first search with whatever text is present.
     */
    private boolean allSourcesLoaded;
    /**
     * Asked on each send click whether a VPN is active, and released in onDestroy.
     */
    private VpnWarningDialog transferHelper;
    /**
     * Taken from the "action_" extra; null, "web_share", "get_data_s" and "get_data_r" each lead
     * to a different branch in onClick.
     */
    private String action;
    private TextView sendButton;
    /**
     * Forwarded unchanged to SendActivity and WebTransferActivity.
     */
    private boolean entry;
    private View clearButton;
    private int type;
    private View emptyView;
    /**
     * When true, the next empty-text search clears the list but leaves the empty view as it is,
     * then resets itself to false.
     */
    private boolean skipEmptyUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai);
        entry=getIntent().getBooleanExtra("entry",false);
        type=getIntent().getIntExtra("type",0);

        setupToolbar();
        RecyclerView rv = findViewById(R.id.kb);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setAdapter(adapter = new SearchAdapter(this));
        searchEdit = findViewById(R.id.gg);
        searchEdit.addTextChangedListener(this);
        clearButton = findViewById(R.id.c_);
        clearButton.setOnClickListener(this);
        emptyView = findViewById(R.id.e3);
        ((TextView) findViewById(R.id.fl)).setText(R.string.ey);
        progressBar = findViewById(R.id.jc);
        countText = findViewById(R.id.ct);
        selectAllBox = findViewById(R.id.lt);
        selectAllBox.setOnCheckedChangeListener(this);
        // Registering here lets onItemsChanged refresh the buttons on every selection change;
        // onDestroy removes the listener again.
        TaskManager.getInstance().addListener(this);
        deleteButton = findViewById(R.id.lw);
        // Buttons start from the current TaskManager selection: with 3 items the delete label is
        // formatted with 3 and both buttons are enabled, with 0 both are disabled.
        int selectedCount = TaskManager.getInstance().getItems().size();
        deleteButton.setEnabled(selectedCount > 0);
        deleteButton.setText(getString(R.string.e, selectedCount));
        deleteButton.setOnClickListener(this);
        sendButton=findViewById(R.id.lx);
        sendButton.setEnabled(selectedCount > 0);
        sendButton.setOnClickListener(this);
        // Cleared before loading so each source's list is appended to allItems exactly once for
        // this screen.
        allItems.clear();
        // Must follow the findViewById calls for searchEdit and progressBar: cached sources report
        // synchronously, and if all six are cached, onSourceLoaded reaches 6 and runs the first
        // search inside this call.
        loadAllSources();
        transferHelper =new VpnWarningDialog(this);
        action=getIntent().getStringExtra("action_");
        // Registers for the @EventSubscribe method finishSelf; onDestroy unregisters.
        SharedStore.getInstance().register(this);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted so it runs after the view is attached; focus is requested only on API 28 and
        // below, and removeCallbacks drops any other pending copy of this runnable.
        searchEdit.post(new Runnable() {
            @Override
            public void run() {
                searchEdit.removeCallbacks(this);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    searchEdit.requestFocus();
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.on);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every loaded item from all sources, in report order; SearchThread scans this list, so name
     * matches appear in that order.
     */
    public List<TransferItem> allItems = new ArrayList<>();

    /**
     * onSourceLoaded counts reports, so the six calls here must together lead to six reports for
     * allSourcesLoaded to ever be set.
     */
    private void loadAllSources() {
        loadSource1();
        loadSource2();
        loadSource3();
        loadSource5();
        loadSource4();
        loadSource6();
    }

    /**
     * Same pattern as the other loaders: a null cache means not yet loaded, so the loader runs and
     * its list is stored in FileCache for later use; an empty but non-null cached list is reused
     * without reloading.
     */
    private void loadSource1() {
        if (FileCache.getApks() == null) {
            new FileCategoryLoader().loadInstalledApps(new LoadCallback<FileInfo>() {
                @Override
                public void onLoaded(List<FileInfo> data, LoadResult<FileInfo> result) {
                    FileCache.setApks(data);
                    onSourceLoaded(data);
                }
            });
        } else onSourceLoaded(FileCache.getApks());
    }

    private void loadSource2() {
        if (FileCache.getInstalledApps() == null) {
            new FileCategoryLoader().loadApks(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> data, LoadResult<FileItem> result) {
                    FileCache.setInstalledApps(data);
                    onSourceLoaded(data);
                }
            });
        } else onSourceLoaded(FileCache.getInstalledApps());
    }

    private void loadSource3() {
        if (FileCache.getFiles() == null) {
            new FileCategoryLoader().loadVideos(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> data, LoadResult<FileItem> result) {
                    FileCache.setFiles(data);
                    onSourceLoaded(data);
                }
            });
        } else onSourceLoaded(FileCache.getFiles());
    }

    private void loadSource4() {
        if (FileCache.getImages() == null) {
            new FileCategoryLoader().loadImages(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> data, LoadResult<FileItem> result) {
                    FileCache.setImages(data);
                    onSourceLoaded(data);
                }
            });
        } else onSourceLoaded(FileCache.getImages());
    }

    private void loadSource5() {
        if (FileCache.getMusic() == null) {
            new FileCategoryLoader().loadMusic(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> data, LoadResult<FileItem> result) {
                    FileCache.setMusic(data);
                    onSourceLoaded(data);
                }
            });
        } else onSourceLoaded(FileCache.getMusic());
    }

    private void loadSource6() {
        if (FileCache.getDocuments() == null) {
            new FileCategoryLoader().loadDocuments(new LoadCallback<FileItem>() {
                @Override
                public void onLoaded(List<FileItem> data, LoadResult<FileItem> result) {
                    FileCache.setDocuments(data);
                    onSourceLoaded(data);
                }
            });
        } else onSourceLoaded(FileCache.getDocuments());
    }

    /**
     * Number of source reports received; compared with 6 in onSourceLoaded.
     */
    private int loadedSources;

    /**
     * Appends one source's items and counts the report. For example, with four sources cached,
     * four reports arrive during onCreate and the last two when their loaders call back, so only
     * the sixth triggers the search.
     */
    public void onSourceLoaded(List<? extends TransferItem> items) {
        allItems.addAll(items);
        loadedSources++;
        // all six category sources have reported
        if (loadedSources == 6) {
            allSourcesLoaded = true;
            progressBar.setVisibility(View.GONE);
            // With empty text, startSearch would otherwise show the empty view right after
            // loading. The flag makes it skip that once; text typed meanwhile leaves it unset.
            skipEmptyUpdate=TextUtils.isEmpty(searchEdit.getText());
            startSearch(searchEdit.getText());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shown even before loading ends; the first search, or the empty-text path, hides it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        if (allSourcesLoaded) {
            emptyView.setVisibility(View.GONE);
            startSearch(s);
        }
        // The clear button shows only while there is text to clear.
        clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    /**
     * The most recently started search; posted results are dropped unless they come from this
     * thread.
     */
    private Thread searchThread;

    private void startSearch(CharSequence keyword) {
        // Empty text cancels any running search and resets the list, counter and select-all box
        // instead of scanning.
        if (TextUtils.isEmpty(keyword)) {
            if (searchThread != null) searchThread.interrupt();
            searchThread = null;
            progressBar.setVisibility(View.GONE);
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            // The listener is detached so that setting the box to unchecked does not run
            // onCheckedChanged, which would change the TaskManager selection.
            selectAllBox.setOnCheckedChangeListener(null);
            selectAllBox.setChecked(false);
            selectAllBox.setOnCheckedChangeListener(this);
            selectAllBox.setVisibility(View.GONE);
            countText.setText("(0)");
            if(skipEmptyUpdate) skipEmptyUpdate=false;
            else updateEmptyView();
        } else {
            // interrupt only signals the old thread; it may still finish its scan, and the
            // identity check before posting discards its results.
            Thread thread = searchThread;
            if (thread != null) {
                if (thread.isAlive()) thread.interrupt();
            }
            SearchThread newThread = new SearchThread("SearchThread");
            newThread.setQuery(keyword.toString());
            newThread.start();
            searchThread = newThread;
        }
    }

    /**
     * One search pass over allItems plus extra paths, run off the main thread; setQuery must be
     * called before start, otherwise run does nothing.
     */
    class SearchThread extends Thread {
        private String query;

        SearchThread(String name) {
            super(name);
        }

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            super.run();
            // Collects matches locally and hands the full list to the main thread in one step.
            final ArrayList<TransferItem> results = new ArrayList<>();
            if (query != null) {
                for (TransferItem item : allItems) {
                    CharSequence name = item.getName();
                    if (name != null) {
                        // Case-insensitive substring match: query "Mp" matches the name "song.mp3"
                        // because both sides are lowercased to "mp".
                        if (name.toString().toLowerCase().contains(query.toLowerCase())) {
                            results.add(item);
                        }
                    }
                }
                // Extra paths matching the query come from FileTypeUtil; a null result adds
                // nothing.
                ArrayList<String> paths = FileTypeUtil.findFilePaths(query);
                if (paths != null) {
                    // skip paths already matched among the loaded items
                    for (TransferItem item : allItems) {
                        paths.remove(item.getId());
                    }
                    for (String path : paths) {
                        File file = new File(path);
                        // Paths that no longer exist are skipped.
                        if (file.exists()) {
                            TransferItem item;
                            // A directory becomes a FolderItem of type 7 holding one FileItem per
                            // direct child, not recursing; if listFiles returns null, both child
                            // lists stay empty.
                            if (file.isDirectory()) {
                                item = new FolderItem();
                                ((FolderItem) item).path = file.getAbsolutePath();
                                ((FolderItem) item).type = 7;
                                File[] children = file.listFiles();
                                ArrayList<String> childPaths = new ArrayList<>();
                                ArrayList<FileItem> childItems = new ArrayList<>();
                                if (children != null) {
                                    for (File child : children) {
                                        FileItem childItem = new FileItem();
                                        childItem.file = child;
                                        childItem.info = new FileItem.FileItemInfo();
                                        childItem.info.mimeType = MimeTypes.getMimeType(child.getAbsolutePath());
                                        childItems.add(childItem);
                                        childPaths.add(child.getAbsolutePath());
                                    }
                                }
                                ((FolderItem) item).children = childItems;
                                ((FolderItem) item).paths = childPaths;

                            } else {
                                item = new FileItem();
                                ((FileItem) item).file = file;
                                ((FileItem) item).info = new FileItem.FileItemInfo();
                                ((FileItem) item).info.mimeType = MimeTypes.getMimeType(file.getAbsolutePath());
                            }
                            results.add(item);
                        }
                    }
                }

                // An interrupted search posts nothing, though a thread interrupted after this
                // check still posts and is then filtered on the main thread.
                if (!isInterrupted()) {
                    App.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops results from a search that a newer keystroke or a clear has
                            // replaced.
                            if (searchThread != SearchThread.this) return;
                            selectAllBox.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            countText.setText("(" + results.size() + ")");
                            adapter.setItems(results);
                            adapter.notifyDataSetChanged();
                            refreshSelectAll();
                            updateEmptyView();
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the box only when TaskManager holds every shown item, with the listener detached so
     * that syncing the box does not alter the selection.
     */
    public void refreshSelectAll() {
        selectAllBox.setOnCheckedChangeListener(null);
        selectAllBox.setChecked(TaskManager.getInstance().containsAllIds(adapter.getItems2()));
        selectAllBox.setOnCheckedChangeListener(this);
    }

    /**
     * Shows the empty view when there is no adapter, no item list or an empty one.
     */
    public void updateEmptyView() {
        emptyView.setVisibility((adapter == null || adapter.getItems2() == null || adapter.getItems2().isEmpty()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Removing first and then adding on check means checking never duplicates the shown items,
        // and unchecking clears only the shown items while keeping any other selection.
        TaskManager.getInstance().removeAll(adapter.getItems2());
        if (isChecked) TaskManager.getInstance().addAll(adapter.getItems2());
        // Same payload as onItemsChanged, so rows are rebound with it instead of a full
        // rebind.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 123);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registrations made in onCreate.
        TaskManager.getInstance().removeListener(this);
        if(transferHelper!=null)transferHelper.release();
        SharedStore.getInstance().unregister(this);
    }

    /**
     * Any Slot delivered through SharedStore finishes this screen; the slot's value is not
     * examined.
     */
    @EventSubscribe
    public void finishSelf(SharedStore.Slot slot){
        finish();
    }

    @Override
    public void onClick(View v) {
        // Send button: while a VPN is active, the VPN settings open and no transfer screen starts.
        if(v.getId()==R.id.lx){
            if(transferHelper.isVpnActive()){
                transferHelper.openVpnSettings();
            }else {
                // A null action or "web_share" leads to a connection step; other actions post a
                // Slot and open the send or receive screen.
                if(action==null||action.equals("web_share")) {
                    if(!"web_share".equals(action)) {
                        // With no address from ApAddressHelper, the scanner chosen by
                        // ScanActivityChooser opens. Otherwise the connection check runs with code
                        // 1.
                        if(ApAddressHelper.getAddress()==null)startActivity(new Intent(this, ScanActivityChooser.getActivityClass()));
                        else startActivity(new Intent(this,ConnectionCheckActivity.class).putExtra("code",1));
                    }else{
                        // The web-share flag is set on TaskManager before the Slot is posted and
                        // WebTransferActivity opens with entry and type.
                        TaskManager.getInstance().setWebShare(true);
                        SharedStore.Slot slot=new SharedStore.Slot();
                        slot.val="fjowejfo";
                        SharedStore.getInstance().post(slot);
                        startActivity(new Intent(this, WebTransferActivity.class).putExtra("action_","ok").putExtra("entry",entry).putExtra("type",type));
                    }
                }
                else {
                    // For actions other than null and "web_share", the Slot is posted first;
                    // values other than "get_data_s" and "get_data_r" only post it.
                    SharedStore.Slot slot = new SharedStore.Slot();
                slot.val = "hehe";
                SharedStore.getInstance().post(slot);
                if (TextUtils.equals("get_data_s", action)) {
                    startActivity(new Intent(this, SendActivity.class).putExtra("action_", "ok").putExtra("entry",entry));
                } else if (TextUtils.equals("get_data_r", action)) {
                    startActivity(new Intent(this, ReceiveActivity.class).putExtra("action_", "ok"));
                }
                }
            }
            return;
        }

        if(v.getId()==R.id.lw){
            // The delete button opens TaskDialog for this activity.
            new TaskDialog().show(this);
            return;
        }
        if (v.getId() == R.id.c_) {
            // Clearing the text fires afterTextChanged, which takes the empty-text path of
            // startSearch.
            searchEdit.setText("");
        }
    }
    @Override
    public void onItemsChanged(TaskManager manager, int selectedCount, List<TransferItem> items) {
        // The counts and labels follow the selectedCount reported by TaskManager, the same rule
        // used for the initial state in onCreate.
        deleteButton.setEnabled(selectedCount > 0);
        deleteButton.setText(getString(R.string.e, selectedCount));
        sendButton.setEnabled(selectedCount > 0);
        refreshSelectAll();
        // Rebinds every visible row with payload 123 so each row can refresh its checked state.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 123);
    }

}
