/*
 * Runs the receiving side of a file transfer. It keeps a RecyclerView of incoming task groups in
 * step with task events that arrive through the TaskListener callbacks, and it shows progress,
 * remaining time and elapsed time using two Handler loops. Commands travel to the peer as Server
 * service intents through sendCommand, and commands from the peer come back through
 * onCommandReceived, which changes task states. Everything registered in onCreate (wake lock,
 * broadcast receivers, event buses, connector, WifiSession, dispatcher callbacks) is undone once
 * by releaseResources. That runs from onPause when finishing or from onDestroy, and shared task
 * stores are cleared there too.
 */
package com.Game.Share.File.Transfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.adapter.TransferAdapter;
import com.Game.Share.File.Transfer.bean.AdItem;
import com.Game.Share.File.Transfer.bean.AttachmentHeaderItem;
import com.Game.Share.File.Transfer.bean.AttachmentFileItem;
import com.Game.Share.File.Transfer.bean.AttachmentFileItem2;
import com.Game.Share.File.Transfer.bean.AttachmentHeaderItem2;
import com.Game.Share.File.Transfer.bean.TaskFileItem;
import com.Game.Share.File.Transfer.bean.ApkItem;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.bean.FileGroupItem;
import com.Game.Share.File.Transfer.bean.DirSummaryItem;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.bean.ListItem;
import com.Game.Share.File.Transfer.fragment.ConnectionDialogFragment;
import com.Game.Share.File.Transfer.iap.ProUtils;
import com.Game.Share.File.Transfer.ad.AdConfig;
import com.Game.Share.File.Transfer.ad.AdListener;
import com.Game.Share.File.Transfer.ad.AdViewUtils;
import com.Game.Share.File.Transfer.ad.AdHelper;
import com.Game.Share.File.Transfer.ad.AdManager2;
import com.Game.Share.File.Transfer.server.BackgroundNotificationService;
import com.Game.Share.File.Transfer.server.DirectService;
import com.Game.Share.File.Transfer.server.GameSyncService;
import com.Game.Share.File.Transfer.server.HotspotService;
import com.Game.Share.File.Transfer.server.StateRestoreService;
import com.Game.Share.File.Transfer.view.StorageFullPanel;
import com.Game.Share.File.Transfer.view.GradientProgressBar;
import com.mopub.common.util.Views;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.transfer.EventSubscribe;
import app.transfer.Analytics;
import app.transfer.BundleEventBus;
import app.transfer.CheckEventBus;
import app.transfer.SharedStore;
import app.transfer.SharedTextStore;
import app.transfer.ConfigStore;
import app.transfer.PathRegistry;
import app.transfer.TransferRecordDao;
import app.transfer.TransferModeConfig;
import app.transfer.ConnectCallback;
import app.transfer.HotspotReceiverManager;
import app.transfer.P2pConnector;
import app.transfer.BaseConnector;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.IconRequestHandler;
import app.transfer.ConnectionHelper;
import app.transfer.PathUtils;
import app.transfer.StatsTracker;
import app.transfer.SizeFormatter;
import app.transfer.FileTypeUtil;
import app.transfer.ApAddressHelper;
import app.transfer.ScreenHelper;
import app.transfer.PrefsHelper;
import app.transfer.ServiceStarter;
import app.transfer.StoragePathUtil;
import app.transfer.DateUtil;
import app.transfer.ToastHelper;
import app.transfer.WifiSession;
import app.transfer.AnalyticsConfig;
import app.transfer.LogUtils;
import app.transfer.UserInfoHolder;

import xyz.alsanex.sharesdk.sockets.CommandDispatcher;
import xyz.alsanex.sharesdk.sockets.CommandCallback;
import xyz.alsanex.sharesdk.sockets.Server;
import xyz.alsanex.sharesdk.sockets.UserInfo;
import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.TaskTracker;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskGroupStore;
import xyz.alsanex.sharesdk.task.TaskListener;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;
import xyz.alsanex.sharesdk.task.SubTask;
import xyz.alsanex.sharesdk.task.Task;

/**
 * The activity registers itself as a listener with TaskEventDispatcher, CommandDispatcher,
 * AdManager2, the three event buses, WifiSession and the connector. Each of these registrations
 * has a matching removal in releaseResources, so any new registration must get one there as well.
 */
public class ReceiveActivity extends ParentActivity implements View.OnClickListener, AdListener<AdHelper>, CommandCallback, TaskListener, ConnectCallback, WifiSession.WifiSessionListener {

    /**
     * Started in onCreate and stopped in releaseResources. An IOException from start is only
     * printed, so the activity carries on with a handler that may not be running.
     */
    private IconRequestHandler storage;
    /**
     * pollHandler drives the ten-second speed-tip check and speedHandler drives the one-second
     * remaining-time loop. updateTimeText clears both queues, and that is how the loops are
     * stopped.
     */
    public Handler pollHandler = new Handler();
    public Handler speedHandler = new Handler();
    /**
     * Largest byte delta seen between two one-second ticks. It is reset to zero once when it
     * reaches speedThreshold. releaseResources turns it into a speed-bucket event, and
     * finishTransfer reports it in place of the average speed when it is positive.
     */
    public long maxSpeed;
    /**
     * Last flags reported by the system UI visibility listener, passed on to StorageFullPanel when
     * it opens.
     */
    public int uiVisibility;
    /**
     * Set by switchToHotspotMode and cleared by onConnectSuccess. It changes the title, the exit
     * path, the send-more action, the speed tip and the notification size extra.
     */
    public boolean hotspotMode;
    public TextView leftTimeText;
    /**
     * Downloaded byte count of the last task passed to onTaskFinished. Zero turns off the one-time
     * maxSpeed reset in the speed loop.
     */
    public long speedThreshold;
    /**
     * Transferred total at the previous speed tick. The difference to the current total gives the
     * bytes moved in roughly one second.
     */
    public long lastBytes;
    public boolean maxReached;
    public TransferAdapter adapter;
    public TextView speedText;
    /**
     * Makes the slow-speed tip appear at most once for each activity instance.
     */
    private boolean hintShown;
    /**
     * True between onPause and onResume. Progress, row refreshes and scrolling are skipped while
     * it is set.
     */
    public boolean paused;
    private WifiSession wifiSession;
    private BaseConnector connectionHelper;
    public AlertDialog noSpaceDialog;
    private StorageFullPanel transferSheet;
    private AlertDialog taskPromptDialog;
    private ConnectionDialogFragment qrDialog;
    /**
     * Counts tasks that stopped in state 2 plus successful sync results. finishTransfer passes it
     * on as the completed count.
     */
    private int successCount;
    /**
     * Set by any task error. It decides whether releaseResources logs Transfer_Interrupt as Yes.
     */
    private boolean hadError;
    /**
     * Transferred total at the previous speed-tip check, used to measure a ten-second window.
     */
    private long lastCheckBytes;
    /**
     * Set when groups exist at creation or a task starts. refreshState starts the stats tracker
     * once for each time it is set.
     */
    private boolean statsPending;
    private RecyclerView recyclerView;
    private GradientProgressBar progressBar;
    private TextView sizeText;
    private TextView modeButton;
    private View tipView;
    private View sendMoreButton;
    private TextView elapsedText, elapsedLabel;
    private TextView totalSizeText;
    /**
     * Number of groups when the all-done block of refreshState last ran, so that block runs once
     * for each group count. onTaskStart and resendSingleTask set it to zero so it can run again.
     */
    private int lastTaskCount;
    /**
     * Guards releaseResources so that the pause-while-finishing call and the later onDestroy call
     * release only once.
     */
    private boolean released;
    /**
     * Task behind the open no-space dialog. onResume checks its size against free space.
     */
    private Task noSpaceTask;
    private PowerManager.WakeLock wakeLock;
    private ConnectionHelper sessionManager;
    /**
     * Read once in onCreate from the "List" ad setting. Ad work is done only when it is set and
     * the user is not pro.
     */
    private boolean adListEnabled;
    private boolean allDoneOnPause;
    private boolean listenersRemoved;
    private StatsTracker statsTracker;
    private BroadcastReceiver taskReceiver;
    private View bottomPanel;
    private View topPanel;
    private BroadcastReceiver connectReceiver;
    /**
     * Ensures the persistent success counter goes up at most once per activity instance.
     */
    private boolean successRecorded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // IconRequestHandler is started before any view is set up.
        super.onCreate(savedInstanceState);
        storage = new IconRequestHandler();
        try {
            storage.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Status bar colour and the visibility listener need Lollipop or later; the listener keeps
        // uiVisibility current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.receive_background));
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    ReceiveActivity.this.uiVisibility = visibility;
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // Clearing the light-status-bar flag gives the coloured status bar light icons; the
            // flag exists from Marshmallow on.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The moment this screen was entered is stored in preferences.
        PrefsHelper.putLong("cur_time_stamp", System.currentTimeMillis());
        setContentView(R.layout.aj);
        setupToolbar();
        progressBar = findViewById(R.id.jc);
        progressBar.setFlowDrawable(getResources().getDrawable(R.drawable.lc));
        topPanel = findViewById(R.id.cj);
        bottomPanel = findViewById(R.id.jg);
        leftTimeText = findViewById(R.id.of);
        leftTimeText.setText("Sec\nLeft");
        elapsedText = findViewById(R.id.oe);
        elapsedText.setText("0");
        elapsedLabel = findViewById(R.id.og);
        elapsedLabel.setText("Sec\nTime");
        totalSizeText = findViewById(R.id.ci);
        sizeText = findViewById(R.id.m2);
        speedText = findViewById(R.id.od);
        recyclerView = findViewById(R.id.kb);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new TransferAdapter(this);
        // Groups that already exist when the screen opens are listed at once. Their ids go into
        // existingTaskIds so that onMessage does not append them a second time.
        ArrayList<TaskGroup> taskGroups = TaskRegistry.getInstance().getGroups();
        if (taskGroups != null) {
            statsPending = true;
            Iterator<TaskGroup> it = taskGroups.iterator();
            while (it.hasNext()) {
                // existingTaskIds has a field initializer, which runs at construction, so the set
                // exists before onCreate fills it.
                existingTaskIds.add(it.next().getGroupId());
            }
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        // The first list is built into a fresh ArrayList and handed to the adapter. Later groups
        // are appended to this same list by appendGroup.
        buildItemList(taskGroups, items);
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
        modeButton = findViewById(R.id.m1);
        modeButton.setOnClickListener(this);
        tipView = findViewById(R.id.du);
        findViewById(R.id.cf).setOnClickListener(this);
        sendMoreButton = findViewById(R.id.et);
        sendMoreButton.setOnClickListener(this);
        // Screen-on and the wake lock last for the whole screen lifetime; releaseResources undoes
        // both.
        ScreenHelper.keepScreenOn(this, true);
        wakeLock = ScreenHelper.newWakeLock(this, this.getClass().getName());
        wakeLock.acquire();
        TaskEventDispatcher.addListener(this);
        // On a storage-low broadcast the task is looked up by its "task_id" extra and may be null
        // if no row holds it. With no "side" extra the no-space dialog opens; with one, the task
        // prompt opens.
        taskReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Task task = ReceiveActivity.this.findTaskById(intent.getStringExtra("task_id"),
                        null);
                if (intent.getStringExtra("side") == null) {
                    ReceiveActivity.this.showNoSpaceDialog(task);
                } else {
                    ReceiveActivity.this.showTaskPrompt(task);
                }
            }


        };
        // Registered on the application context through LocalBroadcastManager, so only in-process
        // broadcasts with action "action_storage_low" arrive here.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(taskReceiver, new IntentFilter("action_storage_low"));
        CommandDispatcher.registerCallback(this);
        sessionManager = new ConnectionHelper(this);


        // A "connect_success" local broadcast leaves hotspot mode through onConnectSuccess.
        connectReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("fjopewfo", "onReceive: socket in");
                onConnectSuccess();
            }
        };
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(connectReceiver,new IntentFilter("connect_success"));

        Analytics.logEvent("ScreenView", "ReceiveView_Transfer");
        AnalyticsConfig analyticsMetaData = new AnalyticsConfig();
        analyticsMetaData.level = R.mipmap.ic_launcher;
        analyticsMetaData.screenName = getString(R.string.ap);
        analyticsMetaData.debug = true;

        // The ready-loaded ad, if any, is taken as the list's ad view and handed back to
        // AdManager2. Otherwise a view is inflated from a layout so the list always has an ad
        // view. The listener lets onAdLoaded replace it later.
        adListEnabled = AdConfig.getInstance().isAdEnabled("List");
        if (adListEnabled && !ProUtils.isPro()) {
            AdManager2.getInstance().addListener(this);
            AdHelper ad = AdManager2.getInstance().getCurrentAd();
            if (ad != null && ad.isLoaded()) {
                adapter.adView = ad.getAdView();
                AdManager2.getInstance().releaseAd(ad);
            }
            if (adapter.adView == null)
                adapter.adView = AdViewUtils.createAdView(App.getContext(), R.layout.ax);
        }
        // The session is started with the peer's IP from UserInfoHolder, or with null when no user
        // info is held yet.
        wifiSession = new WifiSession();
        wifiSession.setListener(this);
        UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
        wifiSession.setIp(userInfo == null ? null : userInfo.getUserIp());
        wifiSession.start();
        // The connector type follows the transfer mode: HotspotReceiverManager in normal mode,
        // otherwise P2pConnector. The callback is set after start.
        connectionHelper = TransferModeConfig.isNormalMode() ? new HotspotReceiverManager(this) : new P2pConnector(this);
        connectionHelper.start();
        connectionHelper.setCallback(this);

        statsTracker = new StatsTracker();
        CheckEventBus.getInstance().register(this);
        SharedTextStore.getInstance().register(this);
        BundleEventBus.getInstance().register(this);

        // Counts entries into this screen across launches; releaseResources logs the value.
        PrefsHelper.putInt("enter_count", PrefsHelper.getInt("enter_count", 0) + 1);
        new ServiceStarter().startService(this, new Intent(this, StateRestoreService.class));
    }

    /**
     * Runs only while the activity is active. If a prompt is already showing, the new task is
     * failed at once with state -2 and an error dispatch instead of stacking a second dialog.
     */
    public void showTaskPrompt(final Task task) {
        if (isActive()) {
            if (taskPromptDialog != null && taskPromptDialog.isShowing()) {
                task.setState(-2);
                TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
            } else {
                taskPromptDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.gz)
                        .setTitle(R.string.gy)
                        .setCancelable(false)
                        .setPositiveButton(R.string.f2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The task is failed on dismissal only if it is still in state 0.
                                // A task that has moved on meanwhile is left alone.
                                if (task.getState() == 0) {
                                    task.setState(-2);
                                    TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Leaves hotspot mode, restores the mode button, restarts the Wi-Fi session and closes the QR
     * dialog if it is still up and the screen is active.
     */
    public void onConnectSuccess(){
        hotspotMode = false;
        modeButton.setBackgroundResource(R.drawable.es);
        modeButton.setText(R.string.hz);
        if (wifiSession != null) wifiSession.start();
        updateTitleAndButton();
        if (qrDialog != null && qrDialog.isDialogShowing() && this.isActive()) {
            qrDialog.dismiss();
        }
    }
    public ConnectionHelper getSessionManager() {
        return this.sessionManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are forwarded to sessionManager so it can handle requests it started from this
        // activity.
        this.sessionManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Nothing happens once the activity is finishing or destroyed. When neither the dialog nor the
     * storage sheet is showing, the dialog opens and the method returns. If either one is already
     * up, the task is cancelled at once instead.
     */
    public void showNoSpaceDialog(Task task) {
        if (!isFinishing() && !this.isDestroyed()) {
            if (this.noSpaceDialog == null || !this.noSpaceDialog.isShowing()) {
                if (this.transferSheet == null || !this.transferSheet.isShowing()) {
                    Analytics.logEvent("ScreenView", "Receiver_NoSpace");
                    Analytics.logEvent("NoEnoughSpace", "Receive_NoSpace");
                    final View dialogView = View.inflate(this, R.layout.dq, null);
                    this.noSpaceDialog = new AlertDialog.Builder(this)
                            .setView(dialogView)
                            .setCancelable(false)
                            .show();
                    // Remembered so onResume can re-check free space against this task's size.
                    noSpaceTask = task;
                    dialogView.findViewById(R.id.kw).setOnClickListener(new View.OnClickListener() {
                        // Free-up cancels the task first and then opens the storage sheet for it;
                        // the other button only cancels.
                        public void onClick(View view) {
                            Analytics.logEvent("NoEnoughSpace", "Receiver_Freeup");
                            ReceiveActivity.this.noSpaceDialog.dismiss();
                            ReceiveActivity.this.cancelTask(task);
                            ReceiveActivity.this.showTransferSheet(task);
                        }
                    });
                    dialogView.findViewById(R.id.il).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ReceiveActivity.this.noSpaceDialog.dismiss();
                            ReceiveActivity.this.cancelTask(task);
                        }
                    });
                    return;
                }
            }
            cancelTask(task);
        }
    }

    /**
     * "cancel:all" is sent even when task is null. With a task, "cancel:_mem_<id>" is also sent,
     * which onCommandReceived turns into state -2.
     */
    public void cancelTask(Task task) {
        sendCommand("cancel:all");
        if (task != null) {
            sendCommand("cancel:_mem_" + task.getTaskId());
            // The local state and error dispatch happen right away. The dispatcher's error path
            // then refreshes the row and records history without waiting for any reply.
            task.setState(-2);
            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
        }
    }


    public void showTransferSheet(Task task) {
        // Only one sheet at a time; a second request cancels its task instead. A null task opens
        // the sheet without setting a required byte count.
        if (this.transferSheet != null && this.transferSheet.isShowing()) {
            cancelTask(task);
            return;
        }
        this.transferSheet = new StorageFullPanel(this);
        this.transferSheet.setTask(task);
        if (task != null) {
            this.transferSheet.setRequiredBytes(task.getTotalSize());
        }
        this.transferSheet.setUiVisibility(this.uiVisibility);
        this.transferSheet.show();
    }

    /**
     * Every command goes out through the Server service to port 55235 on the host stored under
     * "myIp", which is an empty string when unset. List headers use 35562 and single-task resends
     * use 35542.
     */
    public void sendCommand(String command) {
        startService(new Intent(this, Server.class)
                .setAction("connect_cmd_server")
                .putExtra("host", PrefsHelper.getString("myIp", ""))
                .putExtra("port", 55235)
                .putExtra("cmd", command));
    }

    /**
     * Appends to items and never clears it. Each group contributes a header item (type 1 gives
     * DirSummaryItem, any other type gives FileGroupItem), then one item per task. Only the task
     * at the last position gets a header-style item (ApkItem, AttachmentHeaderItem or
     * AttachmentHeaderItem2).
     */
    private void buildItemList(List<TaskGroup> groups, List<ListItem> items) {
        Iterator<TaskGroup> it = groups.iterator();
        while (it.hasNext()) {
            TaskGroup group = it.next();
            if (group.getState() == 1) {
                DirSummaryItem dirSummaryItem = new DirSummaryItem();
                dirSummaryItem.count = group.getTaskCount();
                dirSummaryItem.totalSize = group.getTotalSize();
                dirSummaryItem.groupId = group.getGroupId();
                items.add(dirSummaryItem);
            } else {
                FileGroupItem fileGroupItem = new FileGroupItem();
                fileGroupItem.count = group.getTaskCount();
                fileGroupItem.totalSize = group.getTotalSize();
                fileGroupItem.groupId = group.getGroupId();
                items.add(fileGroupItem);
            }
            ArrayList<Task> tasks = group.getTasks();
            Iterator<Task> taskIterator = tasks.iterator();
            while (taskIterator.hasNext()) {
                Task task = taskIterator.next();
                // Position is found through indexOf, a linear search, so this check costs time
                // proportional to group size for every task. The last task of a group gets a
                // header-style item.
                if (tasks.indexOf(task) == tasks.size() - 1) {
                    // An Attachment without an inner task becomes AttachmentHeaderItem when last,
                    // but AttachmentFileItem2 when not last. One with an inner task becomes
                    // AttachmentHeaderItem2 or AttachmentFileItem.
                    if (task instanceof Attachment) {
                        if (((Attachment) task).getTask() == null) {
                            AttachmentHeaderItem attachmentHeaderItem = new AttachmentHeaderItem((Attachment) task);
                            attachmentHeaderItem.type = task.getType();
                            items.add(attachmentHeaderItem);
                        } else {
                            AttachmentHeaderItem2 attachmentHeaderItem2 = new AttachmentHeaderItem2((Attachment) task);
                            attachmentHeaderItem2.type = task.getType();
                            items.add(attachmentHeaderItem2);
                        }
                    } else {
                        items.add(new ApkItem(task));
                    }
                } else if (task instanceof Attachment) {
                    if (((Attachment) task).getTask() == null) {
                        AttachmentFileItem2 attachmentFileItem2 = new AttachmentFileItem2((Attachment) task);
                        attachmentFileItem2.type = task.getType();
                        items.add(attachmentFileItem2);
                    } else {
                        AttachmentFileItem attachmentFileItem = new AttachmentFileItem((Attachment) task);
                        attachmentFileItem.type = task.getType();
                        items.add(attachmentFileItem);
                    }
                } else {
                    items.add(new TaskFileItem(task));
                }
            }
        }
        // The whole list is reported, including items from earlier calls. Appending a group
        // through appendGroup therefore logs type events for the earlier groups again.
        reportTransferTypes(items);
        // Every ApkItem or AttachmentHeaderItem moves the anchor to its index, and the scan stops
        // at the first AttachmentHeaderItem2. For [FileGroupItem, TaskFileItem, ApkItem] the
        // anchor is 2.
        int anchorIndex = 0;
        for (ListItem listItem : items) {
            if ((listItem instanceof ApkItem) || (listItem instanceof AttachmentHeaderItem)) {
                anchorIndex = items.indexOf(listItem);
                continue;
            } else if (listItem instanceof AttachmentHeaderItem2) {
                break;
            }
        }
        // Anchor 0 means no anchor was found, since index 0 always holds a group header, so no ad
        // is placed. An anchor at the end gets an AdItem appended; otherwise one is inserted after
        // it unless one is already there. In the example above the list grows to four items.
        if (anchorIndex != 0) {
            if (anchorIndex < items.size() - 1) {
                int adIndex = anchorIndex + 1;
                if (!(items.get(adIndex) instanceof AdItem)) {
                    items.add(adIndex, new AdItem());
                }
            } else {
                items.add(new AdItem());
            }
        }
    }

    /**
     * Each check logs at most one event. Paths come only from TaskFileItem and ApkItem rows; every
     * other row yields a null path.
     */
    private void reportTransferTypes(List<ListItem> list) {
        if (list != null) {
            reportVideoType(list);
            reportAudioType(list);
            reportPhotoType(list);
            reportAppType(list);
            reportFileType(list);
        }
    }

    /**
     * Stops at the first video path, so one event is logged however many videos there are.
     */
    private void reportVideoType(List<ListItem> list) {
        boolean found = false;
        Iterator<ListItem> it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                ListItem item = it.next();
                String path = item instanceof TaskFileItem ? ((TaskFileItem) item).task.getPath() : item instanceof ApkItem ? ((ApkItem) item).task.getPath() : null;
                if (FileTypeUtil.isVideo(path)) {
                    found = true;
                    break;
                }

            } else {
                break;
            }
        }
        if (found) Analytics.logEvent("Transfer_Type", "Type_Video");
    }

    /**
     * Same scan as the video check, but for audio paths.
     */
    private void reportAudioType(List<ListItem> list) {
        boolean found = false;
        Iterator<ListItem> it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                ListItem item = it.next();
                String path = item instanceof TaskFileItem ? ((TaskFileItem) item).task.getPath() : item instanceof ApkItem ? ((ApkItem) item).task.getPath() : null;
                if (FileTypeUtil.isAudio(path)) {
                    found = true;
                    break;
                }

            } else {
                break;
            }
        }
        if (found) Analytics.logEvent("Transfer_Type", "Type_Audio");
    }

    /**
     * Same scan, for image paths.
     */
    private void reportPhotoType(List<ListItem> list) {
        boolean found = false;
        Iterator<ListItem> it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                ListItem item = it.next();
                String path = item instanceof TaskFileItem ? ((TaskFileItem) item).task.getPath() : item instanceof ApkItem ? ((ApkItem) item).task.getPath() : null;
                if (FileTypeUtil.isImage(path)) {
                    found = true;
                    break;
                }

            } else {
                break;
            }
        }
        if (found) Analytics.logEvent("Transfer_Type", "Type_Photo");
    }

    /**
     * Same scan, for APK paths.
     */
    private void reportAppType(List<ListItem> list) {
        boolean found = false;
        Iterator<ListItem> it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                ListItem item = it.next();
                String path = item instanceof TaskFileItem ? ((TaskFileItem) item).task.getPath() : item instanceof ApkItem ? ((ApkItem) item).task.getPath() : null;
                if (FileTypeUtil.isApk(path)) {
                    found = true;
                    break;
                }

            } else {
                break;
            }
        }
        if (found) {
            Analytics.logEvent("Transfer_Type", "Type_App");
        }
    }

    /**
     * Only the first item is looked at, and Type_Files is logged whenever the list is not empty.
     * Lists from buildItemList start with a group header, so the path checked there is null.
     */
    private void reportFileType(List<ListItem> list) {
        Iterator<ListItem> it = list.iterator();
        if (it.hasNext()) {
            ListItem item = it.next();
            String path = item instanceof TaskFileItem ? ((TaskFileItem) item).task.getPath() : item instanceof ApkItem ? ((ApkItem) item).task.getPath() : null;
            if (!FileTypeUtil.isDocument(path)) {
                FileTypeUtil.recordUnknown(path);
            }
            Analytics.logEvent("Transfer_Type", "Type_Files");
        }
    }


    private long getFreeSpace() {
        return StoragePathUtil.getAvailableSpace(StoragePathUtil.getStoragePath());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The connector resumes before the dialogs are re-checked.
        connectionHelper.resume();
        // After returning, perhaps from freeing space, the dialog closes if free bytes now exceed
        // the task size: 500 MB free against a 400 MB task closes it. The task is cancelled in
        // either case.
        if (noSpaceDialog != null && noSpaceDialog.isShowing() && noSpaceTask != null) {
            long freeBytes = getFreeSpace();
            if (freeBytes - noSpaceTask.getTotalSize() > 0) {
                noSpaceDialog.dismiss();
            }
            cancelTask(noSpaceTask);
        }
        // The sheet re-reads free space, and its task is cancelled whether or not space was found.
        if (transferSheet != null && transferSheet.isShowing()) {

            transferSheet.onSpaceChanged();
            if (transferSheet.getTask() != null) {
                cancelTask(transferSheet.getTask());
            }
        }
        paused = false;
        // allTasksDone is false when there are no groups, so an empty screen still runs the speed
        // loop.
        if (!allTasksDone()) startSpeedTimer();
        // The screen is visible again, so the background notification started in onPause is
        // removed.
        removeNotification();
        if (adListEnabled && !ProUtils.isPro()) {
            AdManager2.getInstance().preload();
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        // Progress and state are refreshed unless all tasks were already done at pause and
        // onProgress has not run since then.
        if (!allDoneOnPause) {
            updateProgress(TaskGroupStore.getCurrentSize());
            refreshState();
            Log.i("fjowejfo", "comp: resume");
        }
    }

    /**
     * Speeds are grouped into 512000-byte steps, each labelled as half a megabyte. For example,
     * 1,200,000 bytes per second gives step 2, which prints "1.0-1.5MB/s"; anything under 512000
     * prints "0-500KB/s".
     */
    private String formatSpeed(long bytesPerSecond) {
        int bucket = (int) (bytesPerSecond / 512000);
        if (bucket == 0) {
            return "0-500KB/s";
        }
        double bucketValue = (double) bucket;
        Double.isNaN(bucketValue);
        Double.isNaN(bucketValue);
        double lowMb = bucketValue * 0.5d;
        return String.format("%.1f", lowMb) + String.format("-%.1fMB/s", lowMb + 0.5d);
    }

    @EventSubscribe
    public void onReceiveCheckEvent(CheckEventBus.CheckEvent checkEvent) {
        Task task = null;
        // A null path matches nothing, so the event is dropped before the list is scanned.
        if (checkEvent.path == null) return;
        List<ListItem> items = adapter.getItems2();
        if (items == null) return;
        Iterator<ListItem> it = items.iterator();
        while (true) {
            if (it.hasNext()) {
                ListItem listItem = it.next();
                if (listItem instanceof TaskFileItem) {
                    task = ((TaskFileItem) listItem).task;
                } else if (listItem instanceof ApkItem) {
                    task = ((ApkItem) listItem).task;
                } else {
                    continue;
                }
                // Only the first TaskFileItem or ApkItem with this path and state 2 is re-checked:
                // its enabled flag follows whether the path still exists, and only that row is
                // refreshed.
                if (task != null && checkEvent.path.equals(task.getPath()) && task.getState() == 2) {
                    task.setEnabled(PathUtils.exists(task.getPath()));
                    adapter.notifyItemChanged(items.indexOf(listItem), null);
                    break;
                }

            } else {
                break;
            }
        }
    }

    /**
     * allDoneOnPause decides whether onResume refreshes. A finishing screen releases here rather
     * than waiting for onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        connectionHelper.pause();

        paused = true;
        allDoneOnPause = allTasksDone();
        if (isFinishing()) {
            releaseResources();
        } else {
            // While the screen is hidden but not finishing, a notification service reports
            // progress instead.
            startBackgroundNotification();
        }
    }

    /**
     * Size extra: -2 in hotspot mode, -1 when allTasksDone returns true, otherwise the total
     * size. Android 8.0 and later require startForegroundService here.
     */
    private void startBackgroundNotification() {
        long size = TaskGroupStore.getTotalSize();
        Intent intent = new Intent(this, BackgroundNotificationService.class)
                .setAction("launch_notification")
                .putExtra("type", 2);
        if (hotspotMode) {
            size = -2;
        } else if (allTasksDone()) {
            size = -1;
        }
        intent.putExtra("size", size);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    // true when there are groups and none of their tasks is still waiting or running
    private boolean allTasksDone() {
        // States 0 and 1 count as pending and every other state as done; groups with null task
        // lists are skipped. Groups holding states [2, -2] give true, and adding a state-1 task
        // gives false.
        ArrayList<TaskGroup> groups = TaskGroupStore.getGroups();
        if (groups.isEmpty()) return false;
        boolean allDone = true;
        for (TaskGroup taskGroup : groups) {
            if (taskGroup.getTasks() != null) {
                for (Task task : taskGroup.getTasks()) {
                    if (task.getState() != 0 && task.getState() != 1) {
                        continue;
                    }
                    allDone = false;
                }
            }
        }
        return allDone;
    }

    private void removeNotification() {
        startService(new Intent(this, BackgroundNotificationService.class).setAction("remove_notification"));
    }

    private void stopNotificationService() {
        BackgroundNotificationService.startOrStopService(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An "ok" value in "action_" turns the files queued in TaskManager into a new group, asks
        // the peer for its list header and appends the group. SharedStore.Slot is posted for every
        // new intent, whatever its extras.
        if ("ok".equals(intent.getStringExtra("action_"))) {
            String groupId = createTransferGroup();
            if (groupId != null) {
                requestListHeader(groupId);
                appendGroup(TaskTracker.getInstance().findGroup(groupId));
            }
        }
        SharedStore.getInstance().post(new SharedStore.Slot());
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The battery dialog opens automatically only until showBatteryDialog stores
        // "battery_showed", and only if the screen is still active when the posted runnable runs.
        if (!PrefsHelper.getBoolean("battery_showed", false)) {
            App.getInstance().runOnMainThread(new Runnable() {
                public void run() {
                    if (ReceiveActivity.this.isActive()) {
                        ReceiveActivity.this.showBatteryDialog();
                    }
                }
            });
        }
    }

    /**
     * The group id goes to port 35562 on the stored "myIp" host.
     */
    public void requestListHeader(String groupId) {
        String host = PrefsHelper.getString("myIp", "");
        LogUtils.log("accepted_ip_receive", host);
        startService(new Intent(this, Server.class)
                .setAction("send_list_header")
                .putExtra("groupId", groupId)
                .putExtra("port", 35562)
                .putExtra("host", host));
    }

    public void resendSingleTask(Task task) {
        String host = PrefsHelper.getString("myIp", "");
        LogUtils.log("accepted_ip_receive", host);
        startService(new Intent(this, Server.class)
                .setAction("send_single_task")
                .putExtra("task_id", task.getTaskId())
                .putExtra("group_id", task.getGroupId())
                .putExtra("port", 35542)
                .putExtra("host", host));
        // Zeroing lastTaskCount lets refreshState run its all-done block again once the resent
        // task finishes.
        lastTaskCount = 0;
    }

    private String createTransferGroup() {
        List<TransferItem> items = TaskManager.getInstance().getItems();
        // Null or empty queues produce no group. Otherwise the queue is cleared at once, so a
        // repeated intent cannot build the same group twice.
        if (items == null || items.isEmpty()) return null;
        TaskManager.getInstance().clear();
        ArrayList<Task> tasks = new ArrayList<Task>();
        TaskGroup taskGroup = new TaskGroup(tasks);
        // State 1 makes buildItemList give this group a DirSummaryItem header.
        taskGroup.setState(1);
        taskGroup.setGroupId("group_" + System.currentTimeMillis());
        Iterator<TransferItem> it = items.iterator();
        while (true) {
            if (!it.hasNext()) break;
            TransferItem item = it.next();
            // A FolderItem becomes one task with transfer type 2. Its size comes from
            // getFolderSize and it gets one SubTask per listed path, carrying that file's length
            // and 1 for a directory or 0 otherwise. A null path list leaves it without subtasks.
            if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                Task task = new Task(UUID.randomUUID().toString(), folderItem.path);
                task.setHost(ApAddressHelper.getAddress());
                task.setMimeType(folderItem.path);
                task.setType(1);
                task.setTransferType(2);
                task.setTotalSize(SizeFormatter.getFolderSize(folderItem.path));
                task.setSubList(folderItem.paths);
                if (folderItem.paths != null) {
                    ArrayList<SubTask> subTasks = new ArrayList<SubTask>();
                    for (String subPath : folderItem.paths) {
                        File file = new File(subPath);
                        SubTask subTask = new SubTask(subPath, UUID.randomUUID().toString(), file.length(), 0, file.isDirectory() ? 1 : 0);
                        subTask.setFileName(subPath);
                        subTasks.add(subTask);
                    }
                    task.setSubTasks(subTasks);
                }
                task.setGroupId(taskGroup.getGroupId());
                tasks.add(task);
            } else {
                // Any other item's id is used as a file path. A regular file takes its length as
                // total size; anything else is handled as a folder with transfer type 1 and child
                // paths from listChildPaths.
                File file = new File(item.getId());
                Task task = new Task(UUID.randomUUID().toString(), file.getAbsolutePath());
                task.setHost(ApAddressHelper.getAddress());
                task.setMimeType(file.getAbsolutePath());
                if (file.isFile()) {
                    task.setTotalSize(file.length());
                } else {
                    task.setTransferType(1);
                    List<String> childPaths = SizeFormatter.listChildPaths(file.getAbsolutePath());
                    task.setSubList(childPaths);
                    if (childPaths != null) {
                        ArrayList<SubTask> subTasks = new ArrayList<SubTask>();
                        for (String childPath : childPaths) {
                            File childFile = new File(childPath);
                            SubTask subTask = new SubTask(childPath, UUID.randomUUID().toString(), childFile.length(), 0, childFile.isDirectory() ? 1 : 0);
                            subTask.setFileName(childPath);
                            subTasks.add(subTask);
                        }
                        task.setSubTasks(subTasks);
                    }
                    task.setTotalSize(SizeFormatter.getFolderSize(file));
                }
                // For APKs the display name comes from getName().toString(), with ".apk" added
                // when missing: "Game" becomes "Game.apk". This replaces the name set earlier.
                if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                    String name = item.getName().toString();
                    if (name.endsWith(".apk")) {
                        task.setFileName(name);
                    } else {
                        task.setFileName(name + ".apk");
                    }
                } else {
                    // String concatenation makes any name object a String, and a null name becomes
                    // the text "null".
                    task.setFileName("" + item.getName());
                }
                task.setType(1);
                task.setGroupId(taskGroup.getGroupId());
                tasks.add(task);
            }
        }
        // The group goes into TaskTracker, where onNewIntent finds it, and into TaskGroupStore,
        // which provides the progress totals. The timestamp is set after both registrations.
        TaskTracker.getInstance().addGroup(taskGroup);
        TaskGroupStore.addGroup(taskGroup);
        taskGroup.setTimestamp(System.currentTimeMillis());
        return taskGroup.getGroupId();
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.on));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c6);
        getSupportActionBar().setTitle(R.string.iz);
    }

    /**
     * In both modes the send-more button is shown exactly when allTasksDone is true; only the
     * title changes. Hotspot mode uses one title, a finished normal transfer another, and a
     * running one the default.
     */
    private void updateTitleAndButton() {
        if (hotspotMode) {
            getSupportActionBar().setTitle(R.string.c7);
            sendMoreButton.setVisibility(!allTasksDone() ? View.GONE : View.VISIBLE);
        } else if (allTasksDone()) {
            getSupportActionBar().setTitle(R.string.bz);
            sendMoreButton.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setTitle(R.string.iz);
            sendMoreButton.setVisibility(View.GONE);
        }
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.f, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem batteryItem = menu.findItem(R.id.b3);
        // Once clicked, the battery item stays hidden. Its custom action view is still attached to
        // the hidden item.
        if (PrefsHelper.getBoolean("battery_clicked", false) && batteryItem != null) {
            batteryItem.setVisible(false);
        }
        if (batteryItem != null) {
            final ImageButton imageButton = new ImageButton(this);
            imageButton.setBackgroundResource(R.drawable.doo);
            imageButton.setImageResource(R.mipmap.h);
            batteryItem.setActionView(imageButton);
            imageButton.post(new Runnable() {
                public void run() {
                    imageButton.removeCallbacks(this);
                    Rect rect = new Rect();
                    imageButton.getGlobalVisibleRect(rect);
                }
            });
            // A click logs, opens the dialog, stores "battery_clicked" and invalidates the menu,
            // so the next prepare pass hides the item.
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Analytics.logEvent("Click_Transfer", "TransferClick_BatteryOP");
                    ReceiveActivity.this.showBatteryDialog();
                    PrefsHelper.putBoolean("battery_clicked", true);
                    ReceiveActivity.this.invalidateOptionsMenu();
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void showBatteryDialog() {
        // Stored before the dialog opens, which stops onPostCreate from opening it automatically
        // again.
        PrefsHelper.putBoolean("battery_showed", true);
        final View dialogView = View.inflate(this, R.layout.au, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .show();
        dialogView.findViewById(R.id.cd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The confirm button also calls onBatteryActionDone, which has an empty body.
        dialogView.findViewById(R.id.m3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                ReceiveActivity.this.onBatteryActionDone();
            }
        });
        ((TextView) dialogView.findViewById(R.id.i5)).setText(getResources().getString(R.string.ay, getResources().getString(R.string.ap)));
    }

    public void onBatteryActionDone() {
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home goes through the same exit confirmation as back. The history screen opens with type
        // 2, the value this screen also passes to CompleteActivity.
        if (menuItem.getItemId() == android.R.id.home) {
            Analytics.logEvent("Click_Transfer", "TransferClick_Exit");
            confirmExit();
        } else if (menuItem.getItemId() == R.id.oz) {
            Analytics.logEvent("Click_Transfer", "TransferClick_History");
            startActivity(new Intent(this, HistoryActivity.class).putExtra("type", 2));
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override 
    public void onDestroy() {
        super.onDestroy();
        // Also reached after onPause has already released on finish; the released flag turns this
        // call into a no-op.
        releaseResources();
    }

    private void releaseResources() {
        if (!released) {
            released = true;
            LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(taskReceiver);
            taskReceiver = null;
            // Analytics are logged first, while enter_count, maxSpeed and hadError still hold this
            // session's values.
            Analytics.logEvent("ReUse_Transfer", "" + PrefsHelper.getInt("enter_count", 0));
            Analytics.logEvent("Transfer_Speed", formatSpeed(maxSpeed));
            if (!hadError) {
                Analytics.logEvent("Transfer_Interrupt", "No");
            } else {
                Analytics.logEvent("Transfer_Interrupt", "Yes");
            }
            statsTracker.stop();
            connectionHelper.stop();
            if (!listenersRemoved) {
                listenersRemoved = true;
                CheckEventBus.getInstance().unregister(this);
                SharedTextStore.getInstance().unregister(this);
                BundleEventBus.getInstance().unregister(this);
            }
            ConfigStore.getInstance().post(new ConfigStore.ConfigSlot());
            // Called for its side effect of clearing both handler queues, so no timer runnable
            // touches views after release; it also writes the final elapsed time.
            updateTimeText();
            ScreenHelper.keepScreenOn(this, false);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
            if (storage != null) storage.stop();
            // TaskTracker, TaskRegistry and TaskGroupStore are all emptied, so no group outlives
            // this screen.
            TaskTracker.getInstance().clearAll();
            TaskRegistry.getInstance().clearAll();
            TaskEventDispatcher.removeListener(this);
            stopNotificationService();
            TaskGroupStore.clear();
            CommandDispatcher.unregisterCallback(this);
            // In hotspot mode the command server and hotspot service are stopped here as well.
            if (hotspotMode) {
                stopServer();
                stopService(new Intent(this, HotspotService.class));
            }
            if (sessionManager != null) {
                sessionManager.release();
            }
            if (connectReceiver!=null){
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
                connectReceiver=null;
            }

            AdManager2.getInstance().removeListener(this);
            if (adapter != null) {
                // The ad view is detached from its parent before the reference is dropped.
                Views.removeFromParent(adapter.adView);
                adapter.adView = null;
            }
            // The listener is cleared after stopping, so no late session callback reaches a
            // released activity.
            wifiSession.stop();
            wifiSession.setListener(null);
        }
    }

    private void stopServer() {
        Log.i("fjowejfsjfl", "receive activity: ");
        stopService(new Intent(this, Server.class));
    }

    /**
     * Any progress clears allDoneOnPause, so the next onResume refreshes progress and state.
     */
    @Override
    public void onProgress(long downloaded, Task task, String groupId) {
        allDoneOnPause = false;
        // The bar and size texts are updated only while visible; onResume catches up on anything
        // missed.
        if (!paused) updateProgressMax();
    }

    private void updateProgressMax() {
        long max = TaskGroupStore.getTotalSize();
        // Above 1024 bytes the bar works in KB so totals fit an int: a 5,242,880-byte total gives
        // max 5120. updateProgress follows the same rule, so 2,621,440 bytes shows 2560, which is
        // half.
        if (max > 1024) max /= 1024;
        progressBar.setMax((int) max);
        updateProgress(TaskGroupStore.getCurrentSize());
    }

    private void startSpeedTimer() {
        // updateTimeText first empties both handler queues, so restarting never leaves two copies
        // of either loop running.
        updateTimeText();

        speedHandler.post(new Runnable() {
            public void run() {
                // Each tick removes whatever is pending before scheduling itself again, which
                // keeps exactly one tick queued.
                speedHandler.removeCallbacksAndMessages(null);
                long currentSize = TaskGroupStore.getCurrentSize();
                long diff = currentSize - lastBytes;

                if (diff > maxSpeed) maxSpeed = diff;

                // Reaching the threshold zeroes maxSpeed once and sets maxReached. The reset can
                // happen again only after onTaskFinished clears the flag.
                if (speedThreshold != 0 && maxSpeed >= speedThreshold && !maxReached) {
                    maxSpeed = 0L;
                    maxReached = true;
                }

                lastBytes = currentSize;

                // With no new bytes there is nothing to divide by, so the estimate is kept and
                // only the next tick is scheduled.
                if (diff <= 0L) {
                    speedHandler.postDelayed(this, 1000L);
                    return;
                }

                long totalSize = TaskGroupStore.getTotalSize();
                long remainingBytes = totalSize - currentSize;
                // Remaining bytes divided by bytes per second: with 100 MB total, 40 MB done and 2
                // MB in the last second, this gives 30 seconds. The result is capped at 7200.
                long estimatedSeconds = (long) (remainingBytes / (float) diff);

                if (estimatedSeconds > 7200L) {
                    estimatedSeconds = 7200L;
                }

                if (!ReceiveActivity.this.paused) {
                    Float displaySpeed = DateUtil.toDisplayUnit(estimatedSeconds);
                    // speedText gets the remaining time converted by DateUtil.toDisplayUnit,
                    // printed without decimals when the value is whole, with "+" added at the
                    // 7200-second cap.
                    speedText.setText(((displaySpeed.intValue() == displaySpeed.floatValue()) ? displaySpeed.intValue() : displaySpeed.floatValue()) + (estimatedSeconds == 7200 ? "+" : ""));
                    leftTimeText.setText(DateUtil.formatDuration(estimatedSeconds) + "" + "\nLeft");
                }

                speedHandler.postDelayed(this, 1000L);
            }
        });
        pollHandler.removeCallbacksAndMessages(null);
        // The first tip check runs ten seconds after start and then every ten seconds.
        pollHandler.postDelayed(new Runnable() {
            public void run() {
                pollHandler.removeCallbacksAndMessages(null);
                showSpeedTip();
                pollHandler.postDelayed(this, 10000L);
            }
        }, 10000L);
    }

    public void showSpeedTip() {
        if (!hintShown && !hotspotMode) {
            long currentBytes = TaskGroupStore.getCurrentSize();
            // Bytes since the last check are divided by ten to give a per-second average. 8 MB in
            // ten seconds is about 838,860 bytes per second, under the 1,048,576 limit, so the tip
            // appears. The first window counts everything since zero.
            long windowBytes = currentBytes - this.lastCheckBytes;
            this.lastCheckBytes = currentBytes;
            if (((long) (((float) windowBytes) / 10.0f)) <= 1048576) {
                tipView.setVisibility(View.VISIBLE);
                hintShown = true;
            }
        }
    }

    private void updateTimeText() {
        speedHandler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
        // Elapsed milliseconds become seconds. Under 60 the raw count is shown; from 60 on the
        // value passes through DateUtil.toDisplayUnit, and the label comes from formatDuration.
        long elapsedSeconds = TaskGroupStore.getTotalDuration() / 1000;
        elapsedText.setText((elapsedSeconds < 60 ? elapsedSeconds : DateUtil.toDisplayUnit(elapsedSeconds)) + "");
        elapsedLabel.setText(DateUtil.formatDuration(elapsedSeconds) + "\nTime");
    }

    private void animatePanels() {
        Log.i("fjowejfo", "doAnimate: ");
        topPanel.setVisibility(View.VISIBLE);
        // The top panel's measured height is used for both panels: the top slides down from minus
        // that height to 0 while the bottom slides up by the same amount, both over 300 ms.
        float containerHeight = -topPanel.getMeasuredHeight();
        ObjectAnimator topSlideDown = ObjectAnimator.ofFloat(topPanel, View.TRANSLATION_Y, containerHeight, 0);
        topSlideDown.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                animator.removeListener(this);
            }
        });
        ObjectAnimator bottomSlideUp = ObjectAnimator.ofFloat(bottomPanel, View.TRANSLATION_Y, 0, containerHeight);
        bottomSlideUp.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                animator.removeListener(this);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(topSlideDown, bottomSlideUp);
        animatorSet.start();
    }

    private void updateProgress(long bytes) {
        // The KB rule matches updateProgressMax. Both size texts show the transferred amount, not
        // the total.
        progressBar.setProgress((int) (TaskGroupStore.getTotalSize() > 1024 ? bytes / 1024 : bytes));
        sizeText.setText(SizeFormatter.format(bytes));
        totalSizeText.setText(SizeFormatter.format(bytes));
    }

    private void resetPanelPositions() {
        // Reverses animatePanels: the top panel is pushed above by its height, and the bottom
        // panel goes back to 0 only if it sits exactly at that offset.
        float containerHeight = -(float) this.topPanel.getMeasuredHeight();
        if (this.topPanel.getTranslationY() != containerHeight) this.topPanel.setTranslationY(containerHeight);
        if (this.bottomPanel.getTranslationY() == containerHeight) bottomPanel.setTranslationY(0);
    }

    @Override 
    public void onTaskError(Task task, String groupId) {
        task.setEndTime(System.currentTimeMillis());
        updateProgressMax();
        refreshState();
        Log.i("fjowejfo", "comp: error");
        // Errors make releaseResources log Transfer_Interrupt as Yes.
        this.hadError = true;
        refreshTaskItem(task, true);
        refreshGroupItem(groupId);
        recordTaskHistory(task);
    }

    private void refreshGroupItem(String groupId) {
        List<ListItem> items;
        if (!(this.adapter == null || (items = this.adapter.getItems2()) == null)) {
            Iterator<ListItem> it = items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ListItem item = it.next();
                // Only DirSummaryItem headers are matched, so groups with FileGroupItem headers
                // get no header refresh here.
                if ((item instanceof DirSummaryItem) && ((DirSummaryItem) item).groupId.equals(groupId)) {
                    this.adapter.notifyItemChanged(items.indexOf(item));
                    break;
                }
            }
        }
    }

    private void refreshState() {
        boolean allDone = true;
        ArrayList<TaskGroup> groups = TaskGroupStore.getGroups();
        if (groups != null) {
            // The scan stops at the first task in state 0 or 1.
            outer:
            for (TaskGroup group : groups) {
                ArrayList<Task> tasks = group.getTasks();
                if (tasks != null) {
                    for (Task task : tasks) {
                        Log.i("fjowejfo", "state: " + task.getState());
                        if (task.getState() == 0 || task.getState() == 1) {
                            allDone = false;
                            break outer;
                        }
                    }
                }
            }
        }
        // The block needs at least one group, every task done, and a group count other than the
        // last one recorded. After two groups finish it runs once and stores 2; further events
        // skip it until a third group arrives or lastTaskCount is reset.
        if (!groups.isEmpty() && allDone && this.lastTaskCount != groups.size()) {
            updateTimeText();
            this.progressBar.resetFlow();
            animatePanels();
            if (this.tipView != null) this.tipView.setVisibility(View.GONE);
            if (this.adapter != null) this.adapter.notifyDataSetChanged();
            updateTitleAndButton();
            if (this.statsPending) {
                this.statsTracker.start();
                this.statsPending = false;
            }
            this.lastTaskCount = groups.size();
        }
        // Runs on every call, keeping the paused-state notification's size extra current.
        refreshNotificationIfPaused();
    }

    private void refreshNotificationIfPaused() {
        if (paused) {
            startBackgroundNotification();
        }
    }

    @Override 
    public void onTaskStart(Task task) {
        // A start re-arms the stats tracker and the all-done block, and puts the panels back in
        // their transfer positions.
        statsPending = true;
        lastTaskCount = 0;
        resetPanelPositions();
        updateTitleAndButton();
        stopDialogsForTask(task);
        task.setStartTime(System.currentTimeMillis());
        if (adapter != null) refreshTaskItem(task, true);
        scrollToTask(task.getTaskId());
        startSpeedTimer();
    }

    private void stopDialogsForTask(Task task) {
        if (this.transferSheet != null && transferSheet.isShowing()) {
            Task sheetTask = transferSheet.getTask();
            // A null sheet task or null argument returns at once, which also skips the task-prompt
            // check below.
            if (sheetTask == null || task == null) return;
            if (sheetTask.getTaskId() != null && sheetTask.getTaskId().equals(task.getTaskId())) {
                transferSheet.hide();
            }
        }
        // The prompt closes only when the starting task is the one held in noSpaceTask.
        if (this.taskPromptDialog != null && taskPromptDialog.isShowing() && task != null && noSpaceTask != null && task.getTaskId().equals(noSpaceTask.getTaskId())) {
            taskPromptDialog.dismiss();
        }
    }

    /**
     * If no item holds the task, index 0 (the first group item) is refreshed instead. With
     * fullRebind false a payload is passed, so the adapter receives it in its payload bind rather
     * than a full rebind.
     */
    private void refreshTaskItem(Task task, boolean fullRebind) {
        List<ListItem> items = adapter.getItems2();
        if (items != null) {
            int position = 0;
            // Group headers and ad rows carry no task and are skipped; the match is by task id.
            for (ListItem listItem : items) {
                Task itemTask = null;
                if (listItem instanceof FileGroupItem) {
                    continue;
                } else if (listItem instanceof DirSummaryItem) {
                    continue;
                } else if (listItem instanceof AdItem) {
                    continue;
                } else if (listItem instanceof ApkItem) {
                    itemTask = ((ApkItem) listItem).task;
                } else if (listItem instanceof TaskFileItem) {
                    itemTask = ((TaskFileItem) listItem).task;
                } else if (listItem instanceof AttachmentHeaderItem2) {
                    itemTask = ((AttachmentHeaderItem2) listItem).task;
                } else if (listItem instanceof AttachmentFileItem) {
                    itemTask = ((AttachmentFileItem) listItem).task;
                } else if (listItem instanceof AttachmentFileItem2) {
                    itemTask = ((AttachmentFileItem2) listItem).task;
                } else if (listItem instanceof AttachmentHeaderItem) {
                    itemTask = ((AttachmentHeaderItem) listItem).task;
                }
                if (itemTask != null) {
                    if (itemTask.getTaskId().equals(task.getTaskId())) {
                        position = items.indexOf(listItem);
                        break;
                    }
                }

            }
            if (fullRebind) {
                adapter.notifyItemChanged(position);
            } else {
                adapter.notifyItemChanged(position, 12345);
            }
        }
    }

    @EventSubscribe
    public void onSyncResult(SharedTextStore.TextEntry textEntry) {
        Task task = findTaskById(textEntry.uri, null);
        if (task != null) {
            // The entry's uri is used as a task id. Success sets state 4 and counts toward
            // successCount; failure sets state 5 and shows a toast.
            task.setState(textEntry.status ? 4 : 5);
            refreshTaskItem(task, true);
            if (textEntry.status) successCount++;
            if (!textEntry.status) ToastHelper.show(R.string.ip);
        }
    }

    @EventSubscribe
    public void onReceiveBundleResult(BundleEventBus.BundleEvent bundleEvent) {
        Task task;
        // Only failures are handled: the path is added to PathRegistry and the task is disabled so
        // its row shows as unavailable.
        if (!bundleEvent.success && (task = findTaskById(bundleEvent.taskId, null)) != null) {
            PathRegistry.add(task.getPath());
            task.setEnabled(false);
            refreshTaskItem(task, true);
        }
    }

    @Override 
    public void onTaskStop(Task task) {
        // Accessibility is checked when the task stops (Task holds no unset state for it).
        if (task.getType() == 2 && FileTypeUtil.isApk(task.getPath())) {
            task.setEnabled(PathUtils.exists(task.getPath()));
        }
        // A finished attachment of type 2 moves to state 3 and starts GameSyncService with its
        // task id.
        boolean isAttachment = task instanceof Attachment;
        if (isAttachment && task.getType() == 2) {
            task.setState(3);
            new ServiceStarter().startService(this, new Intent(this, GameSyncService.class).putExtra("task_id", task.getTaskId()));
        }
        task.setEndTime(System.currentTimeMillis());
        Log.i("jfopwefeo", "onTaskFinished: " + task.getState());
        updateProgressMax();
        Log.i("fjowejfo", "comp: finish");
        refreshState();
        if (adapter != null) {
            refreshTaskItem(task, false);
            // History is written for type 1 tasks and for non-attachments, so type 2 attachments
            // are not recorded here.
            if (task.getType() == 1 || !isAttachment) recordTaskHistory(task);
            if (task.getState() == 2) successCount++;
        }
        // The persistent success_count goes up once per activity instance, however many tasks
        // stop, and "can_show" is set.
        if (!successRecorded) {
            successRecorded = true;
            PrefsHelper.putInt("success_count", PrefsHelper.getInt("success_count", 0) + 1);
            PrefsHelper.putBoolean("can_show", true);
        }
    }

    @Override 
    public void onTaskWaiting(Task task) {
        // Waiting, cancelled and failed tasks get an end time, a full row rebind and a history
        // record, but never count toward successCount.
        task.setEndTime(System.currentTimeMillis());
        Log.i("jfopwefeo", "onTaskFinished: " + task.getState());
        updateProgressMax();
        Log.i("fjowejfo", "comp: cancel");
        refreshState();
        refreshTaskItem(task, true);
        recordTaskHistory(task);
    }

    private void recordTaskHistory(final Task task) {
        App.getInstance().runInBackground(new Runnable() {
            public void run() {
                TransferRecordDao transferRecordDao = new TransferRecordDao();
                // For type 2 the previous record with the same path is deleted first, so the
                // newest replaces it. Other tasks are inserted on every call, so several events
                // for one task add several rows.
                if (task.getType() == 2) transferRecordDao.deleteByColumn("_path", task.getPath());
                transferRecordDao.insert(FileInfo2.fromTask(task));
            }
        });
    }

    @Override 
    public void onTaskAdded(Task task) {
        // Rows are refreshed with a payload only while the screen is visible.
        if (!paused && adapter != null) refreshTaskItem(task, false);
    }

    /**
     * Ids are added only in onCreate; groups announced later through onMessage are not recorded
     * here.
     */
    private Set<String> existingTaskIds = new HashSet<>();

    @Override 
    public void onMessage(String groupId) {
        // Any message restarts the speed loop. An unknown group gets a timestamp and is appended;
        // a null lookup is ignored by appendGroup.
        startSpeedTimer();
        if (!existingTaskIds.contains(groupId)) {
            TaskGroup group = TaskRegistry.getInstance().findGroup(groupId);
            if (group != null) group.setTimestamp(System.currentTimeMillis());
            appendGroup(group);
        }
    }

    @Override 
    public void onTaskFinished(Task task) {
        if (task.getType() == 2) refreshTaskItem(task, true);
        // The finished task's downloaded bytes become the threshold for the next one-time maxSpeed
        // reset, and maxReached is cleared to re-arm it.
        speedThreshold = task.getDownloaded();
        maxReached = false;
        Log.i("fowejofwj", "onTaskRestart: " + speedThreshold);
    }

    @Override 
    public void onGroupChanged(TaskGroup taskGroup) {
        ArrayList<Task> tasks = taskGroup.getTasks();
        if (tasks != null) {
            Iterator<Task> it = tasks.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                // Tasks in state -2 go back to state 1, and only their rows are refreshed.
                if (task.getState() == -2) {
                    task.setState(1);
                    refreshTaskItem(task, true);
                }
            }
        }
    }

    /**
     * Synchronized on the activity. The new group is built into the adapter's existing list in
     * place, or into a new list when the adapter holds none, and then the whole list is rebound.
     */
    private synchronized void appendGroup(TaskGroup taskGroup) {
        if (!(taskGroup == null || this.adapter == null)) {
            List<ListItem> items = this.adapter.getItems2();
            ArrayList<TaskGroup> groups = new ArrayList<TaskGroup>();
            groups.add(taskGroup);
            if (items != null) {
                buildItemList(groups, items);
            } else {
                ArrayList<ListItem> newItems = new ArrayList<ListItem>();
                buildItemList(groups, newItems);
                adapter.setItems(newItems);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void scrollToTask(String taskId) {
        // Only while visible. An unknown id scrolls to position 0.
        if (!paused) {
            List<ListItem> items = adapter.getItems2();
            if (items != null) {
                int position = 0;
                for (ListItem listItem : items) {
                    Task task = listItem instanceof TaskFileItem ? ((TaskFileItem) listItem).task :
                            listItem instanceof ApkItem ? ((ApkItem) listItem).task :
                                    listItem instanceof AttachmentFileItem ? ((AttachmentFileItem) listItem).task :
                                            listItem instanceof AttachmentHeaderItem2 ? ((AttachmentHeaderItem2) listItem).task :
                                                    listItem instanceof AttachmentFileItem2 ? ((AttachmentFileItem2) listItem).task :
                                                            listItem instanceof AttachmentHeaderItem ? ((AttachmentHeaderItem) listItem).task : null;
                    if (task != null && task.getTaskId().equals(taskId)) {
                        position = items.indexOf(listItem);
                        break;
                    }
                }
                recyclerView.smoothScrollToPosition(position);
            }
        }
    }

    @Override 
    public void onBackPressed() {
        // Back closes an open storage sheet first; otherwise it goes to the exit confirmation.
        if (transferSheet == null || !transferSheet.isShowing()) {
            confirmExit();
        } else {
            transferSheet.hide();
        }
    }

    private void confirmExit() {
        // Hotspot mode exits at once and stops both services without asking. Otherwise a
        // confirmation dialog appears, and only while the screen is active.
        if (hotspotMode) {
            stopService(new Intent(this, HotspotService.class));
            stopService(new Intent(this, DirectService.class));
            finishTransfer();
        } else if (isActive()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cn)
                    .setMessage(R.string.cm)
                    .setNegativeButton(R.string.b2, null)
                    .setPositiveButton(R.string.cl, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ReceiveActivity.this.exitAndCancelAll();
                        }
                    }).show();
        }
    }

    public void exitAndCancelAll() {
        Iterator<TaskGroup> it = TaskGroupStore.getGroups().iterator();
        while (it.hasNext()) {
            ArrayList<Task> tasks = it.next().getTasks();
            if (tasks != null) {
                for (Task task : tasks) {
                    // Every ready task is set to -3 and cancelled with "e_cancel:<id>". A final
                    // "exit:server" follows after all of them.
                    if (task.isReady()) {
                        task.setState(-3);
                        sendCommand("e_cancel:" + task.getTaskId());
                    }
                }
            }
        }
        sendCommand("exit:server");
        finishTransfer();
    }

    private void finishTransfer() {
        long transferred = TaskGroupStore.getCurrentSize();
        long duration = TaskGroupStore.getTotalDuration();
        // A zero duration becomes 1 ms to avoid dividing by zero. 50,000,000 bytes over 20,000 ms
        // averages 2,500,000 bytes per second.
        if (duration == 0) duration = 1;
        long speed = (long) (((float) transferred) * 1000.0f / ((float) duration));
        Log.i("fowejofwj", "trans: " + transferred + "     time: " + duration + "    average: " + speed + "    max: " + maxSpeed);
        // A positive maxSpeed replaces the average as the reported speed.
        if (maxSpeed > 0) speed = maxSpeed;
        long transSize = TaskGroupStore.getCurrentSize();
        int count = successCount;
        // Any non-positive speed, size or count posts a ConfigSlot with val 1 instead of opening
        // CompleteActivity. The screen finishes either way.
        if (count <= 0) count = -1;
        if (speed <= 0 || transSize <= 0 || count <= 0) {
            ConfigStore.ConfigSlot configSlot = new ConfigStore.ConfigSlot();
            configSlot.val = 1;
            ConfigStore.getInstance().post(configSlot);
        } else {
            startActivity(new Intent(this, CompleteActivity.class)
                    .putExtra("trans_size", transSize)
                    .putExtra("speed", speed)
                    .putExtra("count", count)
                    .putExtra("type", 2));
        }
        finish();
    }

    @Override 
    public void onClick(View view) {
        if (view.getId() == R.id.cf) {
            tipView.setVisibility(View.GONE);
        } else if (view.getId() == R.id.et) {
            confirmExit();
        } else {
            Analytics.logEvent("Click_Transfer", "TransferClick_SendMore");
            if (hotspotMode) {
                showQrDialog();
            } else {
                startActivity(new Intent(this, FileSelectActivity.class).putExtra("action_", "get_data_r"));
            }
        }
    }

    /**
     * Entering hotspot mode hides the speed tip, opens the QR dialog and updates the title and
     * button.
     */
    public void switchToHotspotMode() {
        hotspotMode = true;
        modeButton.setBackgroundResource(R.drawable.f0);
        modeButton.setText(R.string.c7);
        if (tipView != null) tipView.setVisibility(View.GONE);
        showQrDialog();
        updateTitleAndButton();
    }

    public void showQrDialog() {
        // Only one QR dialog at a time, and only while active. An exception from show is printed
        // and ignored.
        if ((qrDialog == null || !qrDialog.isDialogShowing()) && isActive()) {
            qrDialog = new ConnectionDialogFragment();
            qrDialog.setConnection(connectionHelper);
            try {
                qrDialog.show(getSupportFragmentManager(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the activity, so concurrent lookups run one at a time. When indexOut is
     * given, indexOut[0] receives the item's list index.
     */
    public synchronized Task findTaskById(String taskId, int[] indexOut) {
        List<ListItem> items = adapter.getItems2();

        // Check if the items list is not null
        if (items != null) {
            // Six row kinds carry a task, and the first one with an equal id is returned. A null
            // id matches nothing, so the result is null.
            for (ListItem listItem : items) {
                if (listItem instanceof TaskFileItem ||
                        listItem instanceof ApkItem ||
                        listItem instanceof AttachmentFileItem ||
                        listItem instanceof AttachmentHeaderItem2 ||
                        listItem instanceof AttachmentFileItem2 ||
                        listItem instanceof AttachmentHeaderItem) {

                    // Get the task from the ListItem
                    Task task = listItem instanceof TaskFileItem ? ((TaskFileItem) listItem).task :
                            listItem instanceof ApkItem ? ((ApkItem) listItem).task :
                                    listItem instanceof AttachmentFileItem ? ((AttachmentFileItem) listItem).task :
                                            listItem instanceof AttachmentHeaderItem2 ? ((AttachmentHeaderItem2) listItem).task :
                                                    listItem instanceof AttachmentFileItem2 ? ((AttachmentFileItem2) listItem).task :
                                                            ((AttachmentHeaderItem) listItem).task;

                    // Compare task ID with the given input
                    if (task.getTaskId().equals(taskId)) {
                        if (indexOut != null) indexOut[0] = items.indexOf(listItem);
                        return task;
                    }
                }
            }
        }
        return null;
    }


    private void cancelTaskLater(final Task task, int position, final boolean cancelled) {
        if (task != null) {
            // cancelled gives -3 and otherwise -1. onTaskWaiting is posted to the main thread
            // because commands can arrive off it. A null task does nothing.
            task.setState(cancelled ? -3 : -1);
            App.getInstance().runOnMainThread(new Runnable() {
                public void run() {
                    ReceiveActivity.this.onTaskWaiting(task);
                }
            });
        }
    }

    @Override 
    public void onCommandReceived(final String command) {
        // Commands without a colon are ignored. Any command containing "exit:" replies
        // "exit_ok:server" and switches to hotspot mode on the UI thread.
        if (command.contains(":")) {
            if (command.contains("exit:")) {
                sendCommand("exit_ok:server");
                runOnUiThread(new Runnable() {
                    public void run() {
                        ReceiveActivity.this.switchToHotspotMode();
                    }
                });
                return;
            }
            Task task = null;
            int colonIndex = command.indexOf(":");
            // A colon at index 0 is ignored. rest is everything after the first colon, so
            // "cancel:abc" gives "abc".
            if (colonIndex > 0) {
                final String rest = command.substring(colonIndex + 1);
                if ("all".equals(rest)) {
                    UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
                    // For "all", tasks are failed only when the peer is unknown or reports an app
                    // version code below 4; newer peers cause no change.
                    if (userInfo == null || userInfo.getAppVersionCode() < 4) {
                        markWaitingTasksFailed();
                        return;
                    }
                    return;
                }
                // A retry strips "retry:" on the main thread, sets the task back to 1 and resends
                // it. Execution then continues below with the whole rest as an id, and
                // cancelTaskLater ignores the null that lookup returns when no task has that id.
                if (rest.startsWith("retry")) {
                    App.getInstance().runOnMainThread(new Runnable() {
                        public void run() {
                            Task retryTask = ReceiveActivity.this.findTaskById(rest.replace("retry:", ""), new int[1]);
                            if (retryTask != null) {
                                retryTask.setState(1);
                                ReceiveActivity.this.resendSingleTask(retryTask);
                            }
                            if (ReceiveActivity.this.adapter != null) {
                                ReceiveActivity.this.adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else if (rest.startsWith("_mem_")) {
                    Task memTask = findTaskById(rest.replace("_mem_", ""), null);
                    if (memTask != null) {
                        memTask.setState(-2);
                        TaskEventDispatcher.dispatchTaskError(memTask, memTask.getGroupId());
                    }
                    return;
                }
                // For a plain id, "e_cancel:abc" marks task abc -3 and any other prefix marks it
                // -1. A task still in state 0 first gets a start time.
                int[] indexOut = new int[1];
                Task found = findTaskById(rest, indexOut);
                if (!(found == null || found.getState() != 0)) {
                    found.setStartTime(System.currentTimeMillis());
                }
                if (found != null) {
                    task = found;
                }
                cancelTaskLater(task, indexOut[0], command.startsWith("e_cancel"));
            }
        }
    }

    private synchronized void markWaitingTasksFailed() {
        List<ListItem> items = this.adapter.getItems2();
        if (items != null) {
            Iterator<ListItem> it = items.iterator();
            while (it.hasNext()) {
                ListItem item = it.next();
                // Only TaskFileItem and ApkItem rows of type 1 in state 0 or 1 are set to -1,
                // given a start time and dispatched as waiting.
                Task task = item instanceof TaskFileItem ? ((TaskFileItem) item).task : item instanceof ApkItem ? ((ApkItem) item).task : null;
                if (task != null) {
                    int state = task.getState();
                    if ((state == 0 || state == 1) && task.getType() == 1) {
                        task.setState(-1);
                        task.setStartTime(System.currentTimeMillis());
                        TaskEventDispatcher.dispatchTaskWaiting(task);
                    }
                }
            }
        }
    }

    @Override 
    public void onAdLoaded(AdHelper adHelper) {
        // The new ad replaces the list's view only while ads are enabled, the user is not pro and
        // the screen is active. The old view is released first, and a null helper leaves the list
        // without an ad view.
        if (adListEnabled && !ProUtils.isPro() && isActive()) {
            AdViewUtils.releaseAdView(adapter.adView);
            adapter.adView = adHelper != null ? adHelper.getAdView() : null;
            adapter.notifyDataSetChanged();
            AdManager2.getInstance().releaseAd(adHelper);
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // The Wi-Fi session is stopped and restarted on every connection change.
        if (wifiSession != null) {
            wifiSession.stop();
            wifiSession.restart();
        }
        UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
        // Hotspot mode is entered unless the peer reports an app version code below 6; an unknown
        // peer also triggers it.
        if (userInfo == null || userInfo.getAppVersionCode() >= 6) {
            switchToHotspotMode();
        }
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onOpened() {
        // Opening enters hotspot mode and tells the Server service to shut down its send clients.
        switchToHotspotMode();
        shutdownSendClients();
    }

    private void shutdownSendClients() {
        startService(new Intent(this, Server.class).setAction("shutdown_send_clients"));
    }
}
