/*
 * Drives the sender's transfer screen. On creation it turns the pending file selection into a task
 * group registered in TaskTracker and TaskGroupStore, flattens the groups into adapter rows, and
 * asks the Server service to send that group's header to the peer. Progress and state changes then
 * arrive through the TaskListener callbacks, which rebind single rows, the progress bar and the
 * completion UI, while a one-second timer derives speed and remaining time from TaskGroupStore
 * byte counts. Peer text commands come in through onCommandReceived, and outgoing commands leave
 * through sendCommand as Server service intents. Wi-Fi loss or a peer exit command switches the
 * screen to a stopped state through onServerStopped, and the registrations made in onCreate are
 * undone once in cleanUp.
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
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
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

import com.Game.Share.File.Transfer.adapter.TransferListAdapter;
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
import com.Game.Share.File.Transfer.iap.ProUtils;
import com.Game.Share.File.Transfer.ad.AdConfig;
import com.Game.Share.File.Transfer.ad.AdListener;
import com.Game.Share.File.Transfer.ad.AdViewUtils;
import com.Game.Share.File.Transfer.ad.AdHelper;
import com.Game.Share.File.Transfer.ad.AdManager2;
import com.Game.Share.File.Transfer.server.BackgroundNotificationService;
import com.Game.Share.File.Transfer.server.UdpResponder;
import com.Game.Share.File.Transfer.server.GameSyncService;
import com.Game.Share.File.Transfer.server.StateRestoreService;
import com.Game.Share.File.Transfer.view.TransferProgressDialog;
import com.Game.Share.File.Transfer.view.StorageFullPanel;
import com.Game.Share.File.Transfer.view.GradientProgressBar;
import com.mopub.common.util.Views;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.transfer.WifiHelper;
import app.transfer.EventSubscribe;
import app.transfer.Analytics;
import app.transfer.BundleEventBus;
import app.transfer.CheckEventBus;
import app.transfer.SharedStore;
import app.transfer.SharedTextStore;
import app.transfer.ServiceHolder;
import app.transfer.ConfigStore;
import app.transfer.PathRegistry;
import app.transfer.TransferRecordDao;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.IconRequestHandler;
import app.transfer.ConnectionHelper;
import app.transfer.PathUtils;
import app.transfer.SizeFormatter;
import app.transfer.FileTypeUtil;
import app.transfer.LogUtils;
import app.transfer.ApAddressHelper;
import app.transfer.PrefsHelper;
import app.transfer.ServiceStarter;
import app.transfer.StoragePathUtil;
import app.transfer.DateUtil;
import app.transfer.ScreenHelper;
import app.transfer.StatsTracker;
import app.transfer.ToastHelper;
import app.transfer.AnalyticsConfig;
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
 * Transfer screen for the sending side. It builds a task group from the pending selection, lists
 * it, and follows progress through TaskListener. It handles peer commands through CommandCallback
 * and fills a list footer through AdListener. Task states seen here are -3, -2, -1, 0, 1, 2, 3, 4
 * and 5. Only 0 and 1 count as unfinished when deciding whether everything is done.
 */
public class SendActivity extends ParentActivity implements View.OnClickListener, AdListener<AdHelper>, CommandCallback, TaskListener {

    /**
     * Task that the resume dialog resends on its positive button; set through setPendingTask, and
     * cleared after that resend or when the action button is pressed while the server is stopped.
     */
    public Task pendingTask;
    /**
     * Both handlers are created while the activity is constructed on the main thread, so the timer
     * and hint runnables run on the main looper and may touch views.
     */
    public Handler timerHandler = new Handler();
    public Handler hintHandler = new Handler();
    public TextView leftText;
    /**
     * Latest system UI visibility flags reported by the decor view listener from onCreate; passed
     * to StorageFullPanel.setUiVisibility before the panel is shown.
     */
    public int systemUiVisibility;
    /**
     * onTaskFinished stores the task's downloaded byte count in restartBytes and clears
     * restartReset; on the first later tick where maxSpeed reaches restartBytes, the timer zeroes
     * maxSpeed once and sets restartReset.
     */
    public boolean restartReset;
    /**
     * True from onServerStopped until onConnectSuccess; while set, the action button, exit path,
     * title, notification size and cleanUp all take their stopped branch.
     */
    public boolean serverStopped;
    /**
     * TaskGroupStore byte count at the previous timer tick; the tick's speed is the difference
     * from it, so speed and maxSpeed are bytes per roughly one-second tick.
     */
    public long lastTransferred;
    /**
     * Peak bytes per tick seen by the timer; cleanUp logs it through formatSpeed, and
     * finishTransfer uses it as the reported speed when it is positive.
     */
    public long maxSpeed;
    public TextView remainingText;
    public long restartBytes;
    public TransferListAdapter transferListAdapter;
    public AlertDialog noSpaceDialog;
    public boolean paused;
    /**
     * Group count recorded the last time refreshStatus ran its completion block; the block only
     * runs again when the count differs, and onTaskStart resets it to 0 to allow that.
     */
    private int lastTaskCount;
    private long lastHintCheckBytes;
    private TextView sizeText, sizeSubText;
    private ConnectionHelper connectionHelper;
    /**
     * Task shown in the no-space dialog; onResume rechecks free space against its size and
     * dismissDialogsFor compares starting tasks with it.
     */
    private Task noSpaceTask;
    private RecyclerView recyclerView;
    private TextView actionButton;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver wifiStateReceiver;
    /**
     * cleanedUp makes cleanUp run once; interrupted is set by onTaskError and reported during
     * cleanup; successCounted limits the success_count preference bump to once per activity
     * instance; entry mirrors the launch extra and is forwarded to follow-up screens.
     */
    private boolean cleanedUp, interrupted, successCounted, entry, listAdEnabled;
    /**
     * Incremented in onTaskStop for tasks in state 2 and in onSyncResult for successful syncs;
     * finishTransfer needs it above zero to open CompleteActivity.
     */
    private int successCount;
    private String wifiSsid;
    private View completeButton;
    private GradientProgressBar progressBar;
    private IconRequestHandler iconRequestHandler;
    private TextView elapsedText, timeLabel;
    private View topPanel, bottomPanel, hintView;
    /**
     * Set by onTaskStart and cleared when refreshStatus starts completionNotifier, so the notifier
     * starts at most once per stretch of tasks between a start and the following completion.
     */
    private boolean completionPending;
    private StorageFullPanel storageFullPanel;
    /**
     * Incremented once per buildItems call.
     */
    private int groupCount;
    private StatsTracker completionNotifier;
    /**
     * Snapshot of isAllTransCompleted taken in onPause; onResume skips its progress refresh while
     * it is true, and onProgress clears it as soon as bytes move again.
     */
    private boolean transferCompletedOnPause;
    /**
     * Acquired without a timeout in onCreate and released in cleanUp only if still held.
     */
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver storageLowReceiver, connectSuccessReceiver;
    /**
     * Guards the event-bus unregistration inside cleanUp.
     */
    private boolean listenersRemoved;
    private UdpResponder udpResponder;
    private TransferProgressDialog progressDialog;

    private AlertDialog confirmDialog;
    /**
     * Becomes true the first time checkHintVisibility shows the hint view; after that every check
     * returns at once, so the hint appears at most once per activity.
     */
    private boolean hintShown;

    public void setPendingTask(Task pendingTask) {
        this.pendingTask = pendingTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The icon request handler starts before the layout is set; an IOException from start is
        // only printed and onCreate carries on, while cleanUp still calls stop on the instance.
        iconRequestHandler = new IconRequestHandler();
        try {
            iconRequestHandler.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.aj);
        // On Lollipop and later the status bar colour is set, and every system UI visibility
        // change is recorded in systemUiVisibility for the storage-full panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    systemUiVisibility = visibility;
                }
            });
        }
        // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on Marshmallow and later makes the platform
        // draw light status bar icons regardless of what the theme requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = getWindow().getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The entry extra later decides whether finishTransfer starts MainActivity, and is
        // forwarded to the history, file selection, notification, progress dialog and completion
        // screens.
        entry = getIntent().getBooleanExtra("entry", false);
        setupToolbar();
        progressBar = findViewById(R.id.jc);
        progressBar.setFlowDrawable(getResources().getDrawable(R.drawable.lc));
        topPanel = findViewById(R.id.cj);
        bottomPanel = findViewById(R.id.jg);
        leftText = findViewById(R.id.of);
        // Initial captions only; the timer tick and stopTimers overwrite them with
        // DateUtil-formatted values.
        leftText.setText("Sec" + "\n" + "Left");
        elapsedText = findViewById(R.id.oe);
        elapsedText.setText("0");
        timeLabel = findViewById(R.id.og);
        timeLabel.setText("Sec" + "\n" + "Time");
        sizeSubText = findViewById(R.id.ci);
        sizeText = findViewById(R.id.m2);
        remainingText = findViewById(R.id.od);
        actionButton = findViewById(R.id.m1);
        actionButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.kb);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        transferListAdapter = new TransferListAdapter(this);
        hintView = findViewById(R.id.du);
        findViewById(R.id.cf).setOnClickListener(this);
        completeButton = findViewById(R.id.et);
        completeButton.setOnClickListener(this);
        // WifiHelper, the keep-screen-on flag and the wake lock started here are all stopped or
        // released in cleanUp.
        WifiHelper.getInstance().start();
        ScreenHelper.keepScreenOn(this, true);
        wakeLock = ScreenHelper.newWakeLock(this, getClass().getName());
        wakeLock.acquire();
        PrefsHelper.putLong("cur_time_stamp", System.currentTimeMillis());
        // createTransferGroup drains the pending selection and returns null when it is empty; rows
        // are built from every TaskTracker group, and the header is sent to the peer, only when
        // findGroup knows the returned id.
        String groupId = createTransferGroup();
        if (TaskTracker.getInstance().findGroup(groupId) != null) {
            ArrayList<TaskGroup> groups = TaskTracker.getInstance().getGroups();
            ArrayList<ListItem> listItems = new ArrayList<>();
            buildItems(groups, listItems);
            transferListAdapter.setItems(listItems);
            sendListHeader(groupId);
        }
        // The adapter is attached after its items are set, so the first layout already sees the
        // rows.
        recyclerView.setAdapter(transferListAdapter);
        // Registers this activity as a TaskListener with the dispatcher; cleanUp removes it again.
        TaskEventDispatcher.addListener(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerNetworkListeners();
        // Storage-low broadcasts carry a task id and optionally a "side" extra: without side the
        // no-space dialog is shown, with it the confirm prompt. findTask returns null when the id
        // matches no row, and that null is passed on.
        storageLowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("task_id");
                String side = intent.getStringExtra("side");
                Task task = findTask(id, null);
                if (side == null) {
                    showNoSpaceDialog(task);
                } else {
                    showPrompt(task);
                }
            }
        };
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(storageLowReceiver, new IntentFilter("action_storage_low"));
        // Peer commands reach onCommandReceived from here until cleanUp unregisters this callback.
        CommandDispatcher.registerCallback(this);
        connectionHelper = new ConnectionHelper(this);
        // A connect_success broadcast restores the connected UI first and then offers to resume
        // tasks left in state -2.
        connectSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectSuccess();
                showResumeDialog();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectSuccessReceiver, new IntentFilter("connect_success"));
        startUdpResponder();
        Analytics.logEvent("ScreenView", "SendView_Transfer");
        AnalyticsConfig config = new AnalyticsConfig();
        config.level = R.mipmap.ic_launcher;
        config.screenName = getString(R.string.ap);
        config.debug = true;
        // The list footer is filled only when the "List" ad placement is enabled and the user is
        // not Pro: an already loaded ad is used and handed back to the manager, otherwise a
        // placeholder view is inflated; onAdLoaded swaps in later ads.
        listAdEnabled = AdConfig.getInstance().isAdEnabled("List");
        if (listAdEnabled) {
            if (!ProUtils.isPro()) {
                AdManager2.getInstance().addListener(this);
                AdHelper ad = AdManager2.getInstance().getCurrentAd();
                if (ad != null && ad.isLoaded()) {
                    transferListAdapter.footerView = ad.getAdView();
                    AdManager2.getInstance().releaseAd(ad);
                }
                if (transferListAdapter.footerView == null) {
                    transferListAdapter.footerView = AdViewUtils.createAdView(App.getContext(), R.layout.ax);
                }
            }
        }
        completionNotifier = new StatsTracker();
        // The three event buses deliver to the @EventSubscribe methods of this class; cleanUp
        // unregisters them once, guarded by listenersRemoved.
        CheckEventBus.getInstance().register(this);
        SharedTextStore.getInstance().register(this);
        BundleEventBus.getInstance().register(this);
        // enter_count grows by one per onCreate and is logged as ReUse_Transfer during cleanUp.
        PrefsHelper.putInt("enter_count", PrefsHelper.getInt("enter_count", 0) + 1);
        new ServiceStarter().startService(this, new Intent(this, StateRestoreService.class));
    }

    /**
     * Confirm prompt for a storage-low broadcast that carried a side extra. While one prompt is
     * open, a further task is failed at once with state -2 instead of opening a second dialog; the
     * prompt's button fails its own task only if that task is still in state 0, so a task that
     * moved on meanwhile is left alone.
     */
    public void showPrompt(Task task) {
        if (!isActive()) {
            return;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            task.setState(-2);
            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
            return;
        }
        confirmDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.gz)
                .setTitle(R.string.gy)
                .setCancelable(false)
                .setPositiveButton(R.string.f2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (task.getState() == 0) {
                            task.setState(-2);
                            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                        }
                    }
                })
                .show();
    }


    /**
     * Runs after a reconnect. resumeCancelledTasks first moves every -2 task in TaskRegistry
     * groups back to 1; the dialog then appears only if some TaskTracker group still holds a -2
     * task. Its positive button resends pendingTask alone when one is set, otherwise it resumes
     * the first paused group.
     */
    public void showResumeDialog() {
        resumeCancelledTasks();
        if (hasCancelledTasks()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ce)
                    .setPositiveButton(R.string.c8, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pendingTask != null) {
                                pendingTask.setState(1);
                                sendSingleTask(pendingTask);
                                setPendingTask(null);
                                if (transferListAdapter != null) {
                                    transferListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                resumePausedTask();
                            }
                        }
                    })
                    .setNegativeButton(R.string.b2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * Walks TaskRegistry groups, skipping null task lists, and switches each -2 task to 1 with a
     * full row rebind; a null group list does nothing.
     */
    private void resumeCancelledTasks() {
        ArrayList<TaskGroup> groups = TaskRegistry.getInstance().getGroups();
        if (groups == null) {
            return;
        }

        for (TaskGroup group : groups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            for (Task task : tasks) {
                if (task.getState() == -2) {
                    task.setState(1);
                    refreshTaskItem(task, true);
                }
            }
        }
    }

    /**
     * Returns true on the first -2 task found in any TaskTracker group; a null group list, null
     * task lists or no such task give false.
     */
    private boolean hasCancelledTasks() {
        ArrayList<TaskGroup> groups = TaskTracker.getInstance().getGroups();
        if (groups == null) {
            return false;
        }

        for (TaskGroup group : groups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            for (Task task : tasks) {
                if (task.getState() == -2) {
                    return true;
                }
            }
        }

        return false;
    }

    public void resumePausedTask() {
        if (!isActive()) {
            return;
        }
        // While serverStopped is set, the stopped-state progress dialog is shown instead of
        // resuming anything.
        if (serverStopped) {
            showProgressDialog();
            return;
        }
        // Only the first group holding a -2 task is picked; all its -2 tasks go back to 1, the
        // list is redrawn and the group's header is sent to the peer again. Further paused groups
        // wait for another call.
        TaskGroup pausedGroup = null;
        for (TaskGroup group : TaskTracker.getInstance().getGroups()) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) {
                continue;
            }
            boolean found = false;
            for (Task task : tasks) {
                if (task.getState() == -2) {
                    found = true;
                    break;
                }
            }
            if (found) {
                pausedGroup = group;
                break;
            }
        }

        if (pausedGroup != null) {
            ArrayList<Task> pollTasks = pausedGroup.getTasks();
            if (pollTasks != null) {
                for (Task task : pollTasks) {
                    if (task.getState() == -2) {
                        task.setState(1);
                    }
                }
                transferListAdapter.notifyDataSetChanged();
            }
            sendListHeader(pausedGroup.getGroupId());
        }
    }

    /**
     * Stops any running responder before creating a new one, so udpResponder holds at most one
     * started instance.
     */
    private void startUdpResponder() {
        stopUdpResponder();
        udpResponder = new UdpResponder();
        udpResponder.start2();
    }

    private void stopUdpResponder() {
        if (udpResponder != null) {
            udpResponder.stop();
            udpResponder = null;
        }
    }

    /**
     * Undoes the stopped state set by onServerStopped: clears the flag, restores the action
     * button's background and text, restarts the UDP responder and recomputes the title.
     */
    public void onConnectSuccess() {
        serverStopped = false;
        actionButton.setBackgroundResource(R.drawable.es);
        actionButton.setText(R.string.hz);
        startUdpResponder();
        updateTitle();
    }

    /**
     * Asks the Server service, through an intent with action send_list_header, to send one group's
     * header to the host WifiHelper reports on fixed port 35561; this method only builds and
     * starts the intent.
     */
    public void sendListHeader(String groupId) {
        startService(new Intent(this, Server.class).setAction("send_list_header").putExtra("groupId", groupId).putExtra("port", 35561).putExtra("host", WifiHelper.getInstance().getHost()));
    }

    /**
     * Same route as sendListHeader but for one task, identified by task and group ids, on port
     * 35541; the resume dialog and retry commands use it.
     */
    public void sendSingleTask(Task task) {
        startService(new Intent(this, Server.class).setAction("send_single_task").putExtra("task_id", task.getTaskId()).putExtra("group_id", task.getGroupId()).putExtra("port", 35541).putExtra("host", WifiHelper.getInstance().getHost()));
    }

    public ConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to ConnectionHelper, which was built with this activity.
        connectionHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only one no-space UI exists at a time: if the dialog or the storage-full panel is already
     * up, the new task is cancelled instead. Otherwise the dialog remembers the task in
     * noSpaceTask for onResume to recheck. Both buttons cancel the task, and the free-up button
     * then opens the storage-full panel for it.
     */
    public void showNoSpaceDialog(Task task) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Analytics.logEvent("ScreenView", "Receiver_NoSpace");
        Analytics.logEvent("NoEnoughSpace", "Receive_NoSpace");
        if (noSpaceDialog != null && noSpaceDialog.isShowing()) {
            cancelTask(task);
            return;
        }
        if (storageFullPanel != null && storageFullPanel.isShowing()) {
            cancelTask(task);
            return;
        }
        final View dialogView = View.inflate(this, R.layout.dq, null);
        noSpaceDialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(false).show();
        noSpaceTask = task;
        dialogView.findViewById(R.id.kw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("NoEnoughSpace", "Receiver_Freeup");
                noSpaceDialog.dismiss();
                cancelTask(task);
                showStorageFull(task);
            }
        });
        dialogView.findViewById(R.id.il).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noSpaceDialog.dismiss();
                cancelTask(task);
            }
        });
    }

    /**
     * Always sends cancel:all to the peer; with a task it also sends cancel:_mem_ plus the task
     * id, marks the task -2 and dispatches it as an error. Example: for id abc the peer receives
     * "cancel:all" then "cancel:_mem_abc"; a null task produces only the first command.
     */
    public void cancelTask(Task task) {
        sendCommand("cancel:all");
        if (task != null) {
            sendCommand("cancel:_mem_" + task.getTaskId());
            task.setState(-2);
            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
        }
    }

    /**
     * Opens the storage-full panel for a task with its total size as the bytes to free; a null
     * task opens the panel without a size. When the panel is already showing, the task is
     * cancelled instead.
     */
    public void showStorageFull(Task task) {
        if (storageFullPanel != null && storageFullPanel.isShowing()) {
            cancelTask(task);
            return;
        }
        storageFullPanel = new StorageFullPanel(this);
        storageFullPanel.setTask(task);
        if (task != null) {
            storageFullPanel.setRequiredBytes(task.getTotalSize());
        }
        storageFullPanel.setUiVisibility(systemUiVisibility);
        storageFullPanel.show();
    }

    /**
     * Every peer command leaves through the Server service's connect_cmd_server action with the
     * WifiHelper host, fixed port 55236 and the command text.
     */
    public void sendCommand(String cmd) {
        startService(new Intent(this, Server.class).setAction("connect_cmd_server").putExtra("host", WifiHelper.getInstance().getHost()).putExtra("port", 55236).putExtra("cmd", cmd));
    }

    /**
     * Two sources report a lost link: on Lollipop and later a NetworkCallback registered with a
     * default NetworkRequest, whose onLosing calls onServerStopped, and on every version a
     * receiver for Wi-Fi network state changes.
     */
    private void registerNetworkListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager = (ConnectivityManager) getSystemService("connectivity");
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    onServerStopped();
                }
            };
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        }
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    onWifiStateChanged(info);
                }
            }
        };
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Mirrors registerNetworkListeners and is called once through the cleanUp guard; unregistering
     * the same receiver a second time would throw IllegalArgumentException.
     */
    private void unregisterNetworkListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        unregisterReceiver(wifiStateReceiver);
        wifiStateReceiver = null;
    }

    /**
     * A DISCONNECTED state triggers onServerStopped; a CONNECTED state stores the current SSID in
     * wifiSsid. Other states and a null NetworkInfo are ignored.
     */
    public void onWifiStateChanged(NetworkInfo info) {
        if (info == null) {
            return;
        }
        NetworkInfo.State state = info.getState();
        if (state == NetworkInfo.State.DISCONNECTED) {
            onServerStopped();
        } else if (state == NetworkInfo.State.CONNECTED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiSsid = wifiInfo.getSSID();
            }
        }
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("action_") == null) {
            SharedStore.getInstance().post(new SharedStore.Slot());
        }
        ServiceHolder.getInstance().post(new ServiceHolder.State());
        if (!PrefsHelper.getBoolean("battery_showed", false)) {
            App.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (isActive()) {
                        showBatteryDialog();
                    }
                }
            });
        }
    }

    /**
     * Appends rows for the given groups to items, which may already hold earlier rows. Each group
     * gets a header row, DirSummaryItem for group state 1 and FileGroupItem otherwise, then one
     * row per task, with the Attachment variant chosen by whether getTask() is null. Afterwards
     * transfer types are logged and an AdItem is placed.
     */
    private void buildItems(List<TaskGroup> groups, List<ListItem> items) {
        groupCount++;
        for (TaskGroup group : groups) {
            if (group.getState() == 1) {
                DirSummaryItem summaryItem = new DirSummaryItem();
                summaryItem.count = group.getTaskCount();
                summaryItem.totalSize = group.getTotalSize();
                summaryItem.groupId = group.getGroupId();
                items.add(summaryItem);
            } else {
                FileGroupItem groupItem = new FileGroupItem();
                groupItem.count = group.getTaskCount();
                groupItem.totalSize = group.getTotalSize();
                groupItem.groupId = group.getGroupId();
                items.add(groupItem);
            }
            ArrayList<Task> tasks = group.getTasks();
            for (final Task task : tasks) {
                // Example: in a group of three tasks only the third gets a header-type row
                // (ApkItem, AttachmentHeaderItem or AttachmentHeaderItem2); the first two get
                // TaskFileItem, AttachmentFileItem2 or AttachmentFileItem.
                if (tasks.indexOf(task) == tasks.size() - 1) {
                    if (task instanceof Attachment) {
                        Attachment attachment = (Attachment) task;
                        // The pairing differs by position: a null getTask() gives
                        // AttachmentHeaderItem for the last task but AttachmentFileItem2 for
                        // earlier ones.
                        if (attachment.getTask() == null) {
                            AttachmentHeaderItem attachmentHeaderItem = new AttachmentHeaderItem(attachment);
                            attachmentHeaderItem.type = task.getType();
                            items.add(attachmentHeaderItem);
                        } else {
                            AttachmentHeaderItem2 attachmentHeaderItem2 = new AttachmentHeaderItem2(attachment);
                            attachmentHeaderItem2.type = task.getType();
                            items.add(attachmentHeaderItem2);
                        }
                    } else {
                        ApkItem apkItem = new ApkItem(task);
                        apkItem.type = task.getType();
                        items.add(apkItem);
                    }
                } else {
                    if (task instanceof Attachment) {
                        Attachment attachment = (Attachment) task;
                        if (attachment.getTask() == null) {
                            AttachmentFileItem2 attachmentFileItem2 = new AttachmentFileItem2(attachment);
                            attachmentFileItem2.type = task.getType();
                            items.add(attachmentFileItem2);
                        } else {
                            AttachmentFileItem attachmentFileItem = new AttachmentFileItem(attachment);
                            attachmentFileItem.type = task.getType();
                            items.add(attachmentFileItem);
                        }
                    } else {
                        TaskFileItem taskFileItem = new TaskFileItem(task);
                        taskFileItem.type = task.getType();
                        items.add(taskFileItem);
                    }
                }
            }
        }

        reportTransferTypes(items);

        // The ad row goes after the first AttachmentHeaderItem2, else after the last row.
        ListItem anchor = null;
        for (ListItem listItem : items) {
            anchor = listItem;
            if (listItem instanceof ApkItem || listItem instanceof AttachmentHeaderItem) {
                items.indexOf(listItem);
            } else if (listItem instanceof AttachmentHeaderItem2) {
                break;
            }
        }
        // Example: rows [DirSummaryItem, TaskFileItem, ApkItem] hold no AttachmentHeaderItem2, so
        // the anchor is the ApkItem at index 2, the last row, and an AdItem is appended. A one-row
        // list leaves index 0 and gets no ad, and an AdItem already right after the anchor is not
        // added twice.
        int index = items.indexOf(anchor);
        if (index != 0) {
            if (index < items.size() - 1) {
                if (!(items.get(index + 1) instanceof AdItem)) {
                    items.add(index + 1, new AdItem());
                }
            } else {
                items.add(new AdItem());
            }
        }
    }

    /**
     * Logs at most one Transfer_Type event per category, each found by its own pass over the rows;
     * only TaskFileItem and ApkItem rows supply a path, and other rows pass null to FileTypeUtil.
     */
    private void reportTransferTypes(List<ListItem> listItems) {
        if (listItems == null) {
            return;
        }
        reportVideoType(listItems);
        reportAudioType(listItems);
        reportPhotoType(listItems);
        reportAppType(listItems);
        reportFileType(listItems);
    }

    private void reportVideoType(List<ListItem> listItems) {
        for (final ListItem item : listItems) {
            String path = null;
            if (item instanceof TaskFileItem) {
                path = ((TaskFileItem) item).task.getPath();
            } else if (item instanceof ApkItem) {
                path = ((ApkItem) item).task.getPath();
            }
            if (FileTypeUtil.isVideo(path)) {
                Analytics.logEvent("Transfer_Type", "Type_Video");
                return;
            }
        }
    }

    private void reportAudioType(List<ListItem> listItems) {
        for (final ListItem item : listItems) {
            String path = null;
            if (item instanceof TaskFileItem) {
                path = ((TaskFileItem) item).task.getPath();
            } else if (item instanceof ApkItem) {
                path = ((ApkItem) item).task.getPath();
            }
            if (FileTypeUtil.isAudio(path)) {
                Analytics.logEvent("Transfer_Type", "Type_Audio");
                return;
            }
        }
    }

    private void reportPhotoType(List<ListItem> listItems) {
        for (final ListItem item : listItems) {
            String path = null;
            if (item instanceof TaskFileItem) {
                path = ((TaskFileItem) item).task.getPath();
            } else if (item instanceof ApkItem) {
                path = ((ApkItem) item).task.getPath();
            }
            if (FileTypeUtil.isImage(path)) {
                Analytics.logEvent("Transfer_Type", "Type_Photo");
                return;
            }
        }
    }

    private void reportAppType(List<ListItem> listItems) {
        for (final ListItem item : listItems) {
            String path = null;
            if (item instanceof TaskFileItem) {
                path = ((TaskFileItem) item).task.getPath();
            } else if (item instanceof ApkItem) {
                path = ((ApkItem) item).task.getPath();
            }
            if (FileTypeUtil.isApk(path)) {
                Analytics.logEvent("Transfer_Type", "Type_App");
                return;
            }
        }
    }

    /**
     * Unlike the other passes, every non-document path met before the first document, null paths
     * from non-task rows included, is passed to FileTypeUtil.recordUnknown; the pass stops at the
     * first document.
     */
    private void reportFileType(List<ListItem> listItems) {
        for (final ListItem item : listItems) {
            String path = null;
            if (item instanceof TaskFileItem) {
                path = ((TaskFileItem) item).task.getPath();
            } else if (item instanceof ApkItem) {
                path = ((ApkItem) item).task.getPath();
            }
            if (!FileTypeUtil.isDocument(path)) {
                FileTypeUtil.recordUnknown(path);
            } else {
                Analytics.logEvent("Transfer_Type", "Type_Files");
                return;
            }
        }
    }

    /**
     * Free bytes on the storage root reported by StoragePathUtil; onResume compares it with the
     * size of the task behind the no-space dialog.
     */
    private long getAvailableSpace() {
        String root = StoragePathUtil.getStoragePath();
        return StoragePathUtil.getAvailableSpace(root);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On return the no-space dialog closes only when free space now exceeds the task's size,
        // but the task is cancelled either way. Example: 2 GB free and a 1.5 GB task leave a
        // positive difference, so the dialog is dismissed.
        if (noSpaceDialog != null && noSpaceDialog.isShowing() && noSpaceTask != null) {
            if (getAvailableSpace() - noSpaceTask.getTotalSize() > 0) {
                noSpaceDialog.dismiss();
            }
            cancelTask(noSpaceTask);
        }

        // The storage-full panel is told to recheck space, and its task, if any, is cancelled.
        if (storageFullPanel != null && storageFullPanel.isShowing()) {
            storageFullPanel.onSpaceChanged();
            if (storageFullPanel.getTask() != null) {
                cancelTask(storageFullPanel.getTask());
            }
        }

        // Rebuilds the menu so the battery item follows battery_clicked; the timers restart only
        // while some task is still in state 0 or 1.
        invalidateOptionsMenu();
        paused = false;
        if (!isAllTransCompleted()) {
            startTimers();
        }
        removeNotification();
        if (listAdEnabled) {
            if (!ProUtils.isPro()) {
                AdManager2.getInstance().preload();
            }
        }
        if (transferListAdapter != null) {
            transferListAdapter.notifyDataSetChanged();
        }
        // Progress and completion state are refreshed only when transferCompletedOnPause is false.
        if (!transferCompletedOnPause) {
            updateProgress(TaskGroupStore.getCurrentSize());
            refreshStatus();
        }
    }

    /**
     * Maps a per-tick byte delta to a label 0.5 MB wide, using buckets of 512,000 bytes. Example:
     * 1,300,000 / 512,000 gives bucket 2, so lowMb is 1.0 and the label is "1.0-1.5MB/s"; any
     * value under 512,000 gives "0-500KB/s".
     */
    private String formatSpeed(long speed) {
        int bucket = (int) (speed / (500 * 1024));
        if (bucket == 0) {
            return "0-500KB/s";
        } else {
            double lowMb = bucket * 0.5D;
            return String.format("%.1f", lowMb) + String.format("-%.1fMB/s", lowMb + 0.5D);
        }
    }

    /**
     * Rechecks the first TaskFileItem or ApkItem row whose task path equals the event path and
     * whose state is 2: the task stays enabled only if its file still exists, and only that row is
     * rebound. A null path or a missing item list ends the handler early.
     */
    @EventSubscribe
    public void onReceiveCheckEvent(CheckEventBus.CheckEvent event) {
        String path = event.path;
        if (path == null) return;
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems == null) {
            return;
        }
        for (ListItem item : listItems) {
            Task task = null;
            if (item instanceof TaskFileItem) {
                task = ((TaskFileItem) item).task;
            } else if (item instanceof ApkItem) {
                task = ((ApkItem) item).task;
            }
            if (task != null) {
                if (path.equals(task.getPath()) && task.getState() == 2) {
                    boolean exists = PathUtils.exists(task.getPath());
                    task.setEnabled(exists);
                    int pos = listItems.indexOf(item);
                    transferListAdapter.notifyItemChanged(pos, null);
                    break;
                }
            }
        }
    }

    /**
     * Only failed bundle results matter: the task's path is added to PathRegistry, the task is
     * disabled and its row fully rebound; unknown task ids are ignored.
     */
    @EventSubscribe
    public void onReceiveBundleResult(BundleEventBus.BundleEvent event) {
        if (!event.success) {
            Task task = findTask(event.taskId, null);
            if (task != null) {
                PathRegistry.add(task.getPath());
                task.setEnabled(false);
                refreshTaskItem(task, true);
            }
        }
    }

    @Override
    public void onPause() {
        // paused stops row and progress updates from the task callbacks. A finishing activity is
        // cleaned up here, before onDestroy, and otherwise a background notification is posted.
        super.onPause();
        paused = true;
        transferCompletedOnPause = isAllTransCompleted();
        Log.i("timer_stop_", "pause: ");
        if (isFinishing()) {
            cleanUp();
        } else {
            showBackgroundNotification();
        }
    }

    /**
     * The size extra doubles as a status: -2 while the server is stopped, -1 when every task is
     * done, otherwise the total byte count of all groups. On Oreo and later startForegroundService
     * is used, which obliges the started service to call startForeground soon after.
     */
    private void showBackgroundNotification() {
        long totalSize = TaskGroupStore.getTotalSize();
        TaskGroupStore.getCurrentSize();
        Intent intent = new Intent(this, BackgroundNotificationService.class).setAction("launch_notification").putExtra("type", 1);
        if (serverStopped) {
            totalSize = -2L;
        } else if (isAllTransCompleted()) {
            totalSize = -1L;
        }
        intent.putExtra("size", totalSize).putExtra("entry", entry);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * An empty group list counts as not complete, so before any group exists, or after cleanUp
     * clears the store, the result is false; otherwise one task in state 0 or 1 anywhere makes it
     * false.
     */
    private boolean isAllTransCompleted() {
        boolean clear = true;
        ArrayList<TaskGroup> groups = TaskGroupStore.getGroups();
        if (groups.isEmpty()) {
            return false;
        }
        for (TaskGroup group : groups) {
            if (group.getTasks() != null) {
                for (Task task : group.getTasks()) {
                    Log.i("fmpewkfpe", "isTransCompleted: " + task.getState());
                    if (task.getState() == 0 || task.getState() == 1) {
                        clear = false;
                    }
                }
            }
        }
        return clear;
    }

    private void removeNotification() {
        startService(new Intent(this, BackgroundNotificationService.class).setAction("remove_notification"));
    }

    private void startOrStopNotificationService() {
        BackgroundNotificationService.startOrStopService(this);
    }

    /**
     * A relaunch with action_ "ok" or the entry flag turns the new selection into another group:
     * its header goes to the peer and its rows are appended to the adapter's list in place, or to
     * a new list when the adapter has none. A SharedStore.Slot is posted for every new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        entry = intent.getBooleanExtra("entry", false);
        if ("ok".equals(intent.getStringExtra("action_")) || entry) {
            String groupId = createTransferGroup();
            // createTransferGroup returns null when nothing was selected, and then no header or
            // rows are produced.
            if (groupId != null) {
                sendListHeader(groupId);
                TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
                ArrayList<TaskGroup> groups = new ArrayList<>();
                groups.add(group);
                List<ListItem> listItems = transferListAdapter.getItems2();
                if (listItems == null) {
                    ArrayList<ListItem> newItems = new ArrayList<>();
                    buildItems(groups, newItems);
                    transferListAdapter.setItems(newItems);
                } else {
                    buildItems(groups, listItems);
                }
                transferListAdapter.notifyDataSetChanged();
            }
        }
        SharedStore.getInstance().post(new SharedStore.Slot());
    }

    /**
     * Finds the row of the given task among all task-bearing row types and smooth-scrolls to it;
     * with no match pos stays 0 and the list scrolls to the top. Nothing happens while paused.
     */
    private void scrollToTask(String taskId) {
        if (paused) {
            return;
        }
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems == null) {
            return;
        }
        int pos = 0;
        for (ListItem listItem : listItems) {
            Task task = null;
            if (listItem instanceof TaskFileItem) {
                task = ((TaskFileItem) listItem).task;
            } else if (listItem instanceof ApkItem) {
                task = ((ApkItem) listItem).task;
            } else if (listItem instanceof AttachmentFileItem) {
                task = ((AttachmentFileItem) listItem).task;
            } else if (listItem instanceof AttachmentHeaderItem2) {
                task = ((AttachmentHeaderItem2) listItem).task;
            } else if (listItem instanceof AttachmentFileItem2) {
                task = ((AttachmentFileItem2) listItem).task;
            } else if (listItem instanceof AttachmentHeaderItem) {
                task = ((AttachmentHeaderItem) listItem).task;
            }
            if (task != null) {
                if (task.getTaskId().equals(taskId)) {
                    pos = listItems.indexOf(listItem);
                    break;
                }
            }
        }
        recyclerView.smoothScrollToPosition(pos);
    }

    private String createTransferGroup() {
        List<TransferItem> items = TaskManager.getInstance().getItems();
        if (items == null || items.isEmpty()) {
            return null;
        }
        TaskManager.getInstance().clear();
        ArrayList<Task> tasks = new ArrayList<>();
        TaskGroup group = new TaskGroup(tasks);
        // Groups built here get state 1, which buildItems renders with a DirSummaryItem header;
        // the id is "group_" followed by the current time in milliseconds.
        group.setState(1);
        group.setGroupId("group_" + System.currentTimeMillis());
        for (TransferItem item : items) {
            // Folder items already carry their child paths; each child becomes a SubTask with its
            // current length, 0 bytes done and a directory flag of 1 or 0, while the task gets
            // transfer type 2 and a total from FileTypeUtil.calculateSize.
            if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                Task task = new Task(UUID.randomUUID().toString(), folderItem.path);
                task.setMimeType(folderItem.path);
                task.setType(1);
                task.setTransferType(2);
                task.setTotalSize(FileTypeUtil.calculateSize(folderItem));
                task.setSubList(folderItem.paths);
                if (folderItem.paths != null) {
                    ArrayList<SubTask> subTasks = new ArrayList<>();
                    for (String path : folderItem.paths) {
                        File file = new File(path);
                        SubTask subTask = new SubTask(path, UUID.randomUUID().toString(), file.length(), 0L, file.isDirectory() ? 1 : 0);
                        subTask.setFileName(path);
                        subTasks.add(subTask);
                    }
                    task.setSubTasks(subTasks);
                }
                task.setGroupId(group.getGroupId());
                task.setHost(WifiHelper.getInstance().getLocalIp());
                tasks.add(task);
            } else {
                // Other items are resolved by id as a filesystem path. Regular files use their
                // length; anything else gets transfer type 1, SubTasks from
                // SizeFormatter.listChildPaths and the folder size as its total.
                File file = new File(item.getId());
                Task task = new Task(UUID.randomUUID().toString(), file.getAbsolutePath());
                task.setHost(WifiHelper.getInstance().getLocalIp());
                task.setMimeType(file.getAbsolutePath());
                if (file.isFile()) {
                    task.setTotalSize(file.length());
                } else {
                    task.setTransferType(1);
                    List<String> subList = SizeFormatter.listChildPaths(file.getAbsolutePath());
                    task.setSubList(subList);
                    if (subList != null) {
                        ArrayList<SubTask> subTasks = new ArrayList<SubTask>();
                        for (String childPath : subList) {
                            File childFile = new File(childPath);
                            SubTask subTask = new SubTask(childPath, UUID.randomUUID().toString(), childFile.length(), 0L, childFile.isDirectory() ? 1 : 0);
                            subTask.setFileName(childPath);
                            subTasks.add(subTask);
                        }
                        task.setSubTasks(subTasks);
                    }
                    task.setTotalSize(SizeFormatter.getFolderSize(file));
                }
                // APK names are adjusted: a plain "base.apk" is replaced by PathUtils.getApkName,
                // and ".apk" is appended when missing, so an item named "Maps" is sent as
                // "Maps.apk".
                if (FileTypeUtil.isApk(file.getAbsolutePath())) {
                    String name = item.getName().toString();
                    if (name.equals("base.apk")) {
                        name = PathUtils.getApkName(file.getAbsolutePath());
                    }
                    if (!name.endsWith(".apk")) {
                        name = name + ".apk";
                    }
                    task.setFileName(name);
                } else {
                    task.setFileName("" + item.getName());
                }
                task.setType(1);
                task.setGroupId(group.getGroupId());
                tasks.add(task);
            }
        }
        // The group goes into both stores: rows are built from TaskTracker, while totals, progress
        // and completion checks read TaskGroupStore.
        TaskTracker.getInstance().addGroup(group);
        TaskGroupStore.addGroup(group);
        group.setTimestamp(System.currentTimeMillis());
        return group.getGroupId();
    }

    /**
     * Starts with the running title; updateTitle changes it as the state moves on.
     */
    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.on));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c6);
        getSupportActionBar().setTitle(R.string.iz);
    }

    /**
     * Three title states: stopped, where the complete button appears only if every task finished;
     * finished, with the button shown; and running, with it hidden.
     */
    private void updateTitle() {
        if (serverStopped) {
            getSupportActionBar().setTitle(R.string.c7);
            completeButton.setVisibility(isAllTransCompleted() ? View.VISIBLE : View.GONE);
        } else if (isAllTransCompleted()) {
            getSupportActionBar().setTitle(R.string.bz);
            completeButton.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setTitle(R.string.iz);
            completeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.f, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The battery item is hidden for good once battery_clicked is stored. While visible it is
     * drawn as a custom ImageButton, which needs its own click listener because an action view
     * does not go through onOptionsItemSelected; clicking shows the dialog, stores the flag and
     * invalidates the menu so the item disappears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.b3);
        if (PrefsHelper.getBoolean("battery_clicked", false) && menuItem != null) {
            menuItem.setVisible(false);
        }

        if (menuItem != null) {
            ImageButton button = new ImageButton(this);
            button.setBackgroundResource(R.drawable.doo);
            button.setImageResource(R.mipmap.h);
            menuItem.setActionView(button);
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.removeCallbacks(this);
                    Rect rect = new Rect();
                    button.getGlobalVisibleRect(rect);
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Click_Transfer", "TransferClick_BatteryOP");
                    showBatteryDialog();
                    PrefsHelper.putBoolean("battery_clicked", true);
                    invalidateOptionsMenu();
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks battery_showed first, so onPostCreate will not schedule the dialog again. One button
     * only dismisses; the other dismisses and calls onBatteryDialogDismissed, which does nothing
     * in this class. The message fills the app name into its format string.
     */
    public void showBatteryDialog() {
        PrefsHelper.putBoolean("battery_showed", true);
        final View dialogView = View.inflate(this, R.layout.au, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).show();
        dialogView.findViewById(R.id.cd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.m3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onBatteryDialogDismissed();
            }
        });
        final String appName = getString(R.string.ap);
        TextView messageText = dialogView.findViewById(R.id.i5);
        messageText.setText(getResources().getString(R.string.ay, appName));
    }

    public void onBatteryDialogDismissed() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items log a click first; the up arrow goes through the same exit confirmation as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            Analytics.logEvent("Click_Transfer", "TransferClick_Exit");
            handleExit();
        } else if (item.getItemId() == R.id.oz) {
            Analytics.logEvent("Click_Transfer", "TransferClick_History");
            openHistory();
        }
        return super.onOptionsItemSelected(item);
    }

    private void openHistory() {
        // Opens history with type 1 and forwards the entry flag.
        startActivity(new Intent(this, HistoryActivity.class).putExtra("type", 1).putExtra("entry", entry));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
    }

    /**
     * Undoes what onCreate and the timers set up, guarded by cleanedUp because onPause (when
     * finishing) and onDestroy both call it. It also logs the peak speed bucket, the reuse count
     * and whether any task error occurred.
     */
    private void cleanUp() {
        if (cleanedUp) {
            return;
        }
        cleanedUp = true;
        Analytics.logEvent("Transfer_Speed", formatSpeed(maxSpeed));
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(storageLowReceiver);
        storageLowReceiver = null;
        Analytics.logEvent("ReUse_Transfer", "" + PrefsHelper.getInt("enter_count", 0));
        if (!interrupted) {
            Analytics.logEvent("Transfer_Interrupt", "No");
        } else {
            Analytics.logEvent("Transfer_Interrupt", "Yes");
        }
        completionNotifier.stop();
        if (!listenersRemoved) {
            listenersRemoved = true;
            CheckEventBus.getInstance().unregister(this);
            SharedTextStore.getInstance().unregister(this);
            BundleEventBus.getInstance().unregister(this);
        }
        stopTimers();
        WifiHelper.getInstance().stop();
        ScreenHelper.keepScreenOn(this, false);
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        if (iconRequestHandler != null) {
            iconRequestHandler.stop();
        }
        // Empties the shared task stores, so isAllTransCompleted reports false from here on.
        TaskTracker.getInstance().clearAll();
        TaskRegistry.getInstance().clearAll();
        TaskEventDispatcher.removeListener(this);
        startOrStopNotificationService();
        TaskGroupStore.clear();
        unregisterNetworkListeners();
        CommandDispatcher.unregisterCallback(this);
        if (serverStopped) {
            stopServer();
        }
        stopUdpResponder();
        unbindNetwork();
        if (connectionHelper != null) {
            connectionHelper.release();
        }
        if (connectSuccessReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectSuccessReceiver);
            connectSuccessReceiver = null;
        }
        // Drops the ad listener and detaches the footer view from its current parent before
        // clearing the reference.
        AdManager2.getInstance().removeListener(this);
        if (transferListAdapter != null) {
            Views.removeFromParent(transferListAdapter.footerView);
            transferListAdapter.footerView = null;
        }
    }

    /**
     * Clears any process-wide network binding so sockets go back to the system default network;
     * below Android P it returns without doing anything.
     */
    private void unbindNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService("connectivity");
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    private void stopServer() {
        Log.i("fjowejfsjfl", "send activity: ");
        stopService(new Intent(this, Server.class));
    }

    /**
     * Every progress event clears transferCompletedOnPause; while paused the bar is left alone and
     * onResume catches up.
     */
    @Override
    public void onProgress(long currentSize, Task task, String groupId) {
        transferCompletedOnPause = false;
        if (paused) {
            return;
        }
        updateProgressBar();
    }

    /**
     * Totals above 1024 bytes are scaled to KiB before the int cast, and updateProgress applies
     * the same test to the current size so both share one unit. Example: a 10,240,000-byte total
     * gives a max of 10,000, and 5,120,000 bytes done give progress 5,000.
     */
    private void updateProgressBar() {
        long totalSize = TaskGroupStore.getTotalSize();
        if (totalSize > 1024) {
            totalSize /= 1024;
        }
        progressBar.setMax((int) totalSize);
        updateProgress(TaskGroupStore.getCurrentSize());
    }

    /**
     * Restarts both loops, the one-second speed and remaining-time tick and the ten-second hint
     * check; stopTimers runs first, which also refreshes the elapsed-time labels.
     */
    private void startTimers() {
        stopTimers();
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the handler before reposting keeps at most one tick queued.
                timerHandler.removeCallbacksAndMessages(null);
                long currentSize = TaskGroupStore.getCurrentSize();
                // Bytes moved since the previous tick; while lastTransferred is still 0 the first
                // tick counts everything moved so far.
                long speed = currentSize - lastTransferred;
                if (speed > maxSpeed) {
                    maxSpeed = speed;
                }
                if (restartBytes != 0 && maxSpeed >= restartBytes) {
                    if (!restartReset) {
                        maxSpeed = 0;
                        restartReset = true;
                    }
                }
                lastTransferred = currentSize;
                if (speed > 0) {
                    long totalSize = TaskGroupStore.getTotalSize();
                    // Example: a 104,857,600-byte total with 4,857,600 done at 1,000,000 bytes per
                    // tick gives 100,000,000 / 1,000,000 = 100 seconds; the float result is
                    // truncated by the cast back to long.
                    long timeLeft = (long) ((totalSize - currentSize) * 1.0F / speed);
                    // Remaining time is capped at two hours and then shown with a "+".
                    if (timeLeft > 7200L) {
                        timeLeft = 7200L;
                    }
                    if (!paused) {
                        float floatTimeLeft = DateUtil.toDisplayUnit(timeLeft);
                        // Whole values drop their decimals, so 3.0 shows as "3" and 2.5 as "2.5";
                        // the "+" marks a capped value.
                        remainingText.setText("" + ((int) floatTimeLeft == floatTimeLeft ? (int) floatTimeLeft : floatTimeLeft) + (timeLeft == 7200L ? "+" : ""));
                        leftText.setText(DateUtil.formatDuration(timeLeft) + "\nLeft");
                    }
                    timerHandler.postDelayed(this, 1000);
                } else {
                    // With no bytes moved the labels keep their last values and the tick just
                    // reschedules.
                    timerHandler.postDelayed(this, 1000);
                }
            }
        });

        hintHandler.removeCallbacksAndMessages(null);
        // The hint check first runs ten seconds after the timers start and then every ten seconds
        // until stopTimers.
        hintHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hintHandler.removeCallbacksAndMessages(null);
                checkHintVisibility();
                hintHandler.postDelayed(this, 10000);
            }
        }, 10000L);
    }

    public void checkHintVisibility() {
        if (serverStopped || hintShown) {
            return;
        }
        // lastHintCheckBytes holds the byte count from the previous check. On the first check it
        // is 0.
        long transferred = TaskGroupStore.getCurrentSize();
        // Average bytes per second over the 10 s since the previous check.
        long speed = (long) ((transferred - lastHintCheckBytes) * 1.0F / 10);
        lastHintCheckBytes = transferred;
        // Example: 5,242,880 bytes on the first check give 524,288 bytes per second, at or below
        // 1,048,576, so the hint view is shown and hintShown ends further checks.
        if (speed <= 1024 * 1024) {
            hintShown = true;
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides cancelling both loops, writes the final elapsed time from TaskGroupStore's total
     * duration in seconds: under 60 the raw seconds are shown, larger values go through
     * DateUtil.toDisplayUnit, with formatDuration's text above the "Time" caption.
     */
    private void stopTimers() {
        Log.i("timer_stop_", "stopCalculateRemainingTime: ");
        timerHandler.removeCallbacksAndMessages(null);
        hintHandler.removeCallbacksAndMessages(null);
        long totalDuration = TaskGroupStore.getTotalDuration() / 1000;
        elapsedText.setText((totalDuration < 60 ? totalDuration : DateUtil.toDisplayUnit(totalDuration)) + "");
        timeLabel.setText(DateUtil.formatDuration(totalDuration) + "\n" + "Time");
    }

    /**
     * Completion animation over 300 ms: the top panel slides down from one panel height above into
     * place while the bottom panel moves up by the same height. The height must already be
     * measured; before layout it is 0 and nothing moves.
     */
    private void animatePanels() {
        topPanel.setVisibility(View.VISIBLE);
        float translationY = -topPanel.getMeasuredHeight();
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topPanel, "translationY", translationY, 0);
        topAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeListener(this);
            }
        });
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomPanel, "translationY", 0, translationY);
        bottomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeListener(this);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(topAnimator, bottomAnimator);
        animatorSet.start();
    }

    /**
     * Shares updateProgressBar's over-1024 test so progress and max stay in one unit; both size
     * labels show the same formatted byte count.
     */
    private void updateProgress(long currentSize) {
        progressBar.setProgress((int) (TaskGroupStore.getTotalSize() > 1024 ? currentSize / 1024 : currentSize));
        sizeText.setText(SizeFormatter.format(currentSize));
        sizeSubText.setText(SizeFormatter.format(currentSize));
    }

    /**
     * Returns the panels to their pre-completion offsets when a task starts: the top one height
     * above its place, the bottom back at 0 if it had been moved up.
     */
    private void resetPanels() {
        float translationY = -topPanel.getMeasuredHeight();
        if (topPanel.getTranslationY() != translationY) {
            topPanel.setTranslationY(translationY);
        }
        if (bottomPanel.getTranslationY() == translationY) {
            bottomPanel.setTranslationY(0);
        }
    }

    @Override
    public void onTaskError(Task task, String groupId) {
        task.setEndTime(System.currentTimeMillis());
        interrupted = true;
        refreshTaskItem(task, true);
        refreshGroupItem(groupId);
        updateProgressBar();
        refreshStatus();
        saveRecord(task);
    }

    /**
     * Only DirSummaryItem headers are matched, and only the first with this group id is rebound;
     * FileGroupItem headers are not refreshed here.
     */
    private void refreshGroupItem(String groupId) {
        if (transferListAdapter == null) return;
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems == null) return;
        for (ListItem item : listItems) {
            if (item instanceof DirSummaryItem) {
                DirSummaryItem summaryItem = (DirSummaryItem) item;
                if (summaryItem.groupId.equals(groupId)) {
                    transferListAdapter.notifyItemChanged(listItems.indexOf(summaryItem));
                    break;
                }
            }
        }
    }

    @Override
    public void onTaskStart(Task task) {
        LogUtils.log("dfjowoejfo", task.getPath());
        completionPending = true;
        lastTaskCount = 0;
        resetPanels();
        updateTitle();
        dismissDialogsFor(task);
        task.setStartTime(System.currentTimeMillis());
        if (transferListAdapter != null) {
            refreshTaskItem(task, true);
        }
        scrollToTask(task.getTaskId());
        startTimers();
    }

    /**
     * Closes the storage-full panel when it belongs to the starting task. If either task is null
     * the method returns before the confirm-dialog check; that dialog is dismissed only when the
     * starting task is the one stored in noSpaceTask.
     */
    private void dismissDialogsFor(Task task) {
        if (storageFullPanel != null && storageFullPanel.isShowing()) {
            Task panelTask = storageFullPanel.getTask();
            if (panelTask == null || task == null) return;
            if (panelTask.getTaskId() != null && panelTask.getTaskId().equals(task.getTaskId())) {
                storageFullPanel.hide();
            }
        }
        if (confirmDialog != null && confirmDialog.isShowing() && task != null && noSpaceTask != null && task.getTaskId().equals(noSpaceTask.getTaskId())) {
            confirmDialog.dismiss();
        }
    }

    @EventSubscribe
    public void onSyncResult(SharedTextStore.TextEntry entry) {
        Task task = findTask(entry.uri, null);
        if (task != null) {
            task.setState((entry.status ? 4 : 5));
            refreshTaskItem(task, true);
            if (entry.status) {
                successCount++;
            }
            if (!entry.status) {
                ToastHelper.show(R.string.ip);
            }
        }
    }

    @Override
    public void onTaskStop(final Task task) {
        // For a type-2 APK task without a file list, whether the row is enabled follows whether
        // the file still exists.
        if (task.getType() == 2 && FileTypeUtil.isApk(task.getPath()) && task.getFiles() == null) {
            boolean exists = PathUtils.exists(task.getPath());
            task.setEnabled(exists);
        }
        boolean isAttachment = task instanceof Attachment;
        // Type-2 attachments are moved to state 3 and handed to GameSyncService by task id.
        if (isAttachment && task.getType() == 2) {
            task.setState(3);
            new ServiceStarter().startService(this, new Intent(this, GameSyncService.class).putExtra("task_id", task.getTaskId()));
        }
        task.setEndTime(System.currentTimeMillis());
        Log.i("jfopwefeo", "onTaskFinished: " + task.getState());
        updateProgressBar();
        refreshStatus();
        if (transferListAdapter != null) {
            refreshTaskItem(task, false);
            // History records are written for non-attachments and type-1 attachments, and only
            // when the task has no uri.
            if (!isAttachment || task.getType() == 1) {
                if (task.getUri() == null) {
                    saveRecord(task);
                }
            }
            if (task.getState() == 2) {
                successCount++;
            }
        }
        // The success_count preference and the can_show flag are updated on the first stopped task
        // of this activity, whatever that task's state.
        if (!successCounted) {
            successCounted = true;
            PrefsHelper.putInt("success_count", PrefsHelper.getInt("success_count", 0) + 1);
            PrefsHelper.putBoolean("can_show", true);
        }
        logShareApkName(task.getPath());
        // Tasks backed by a uri have their local file deleted on a background thread after
        // stopping.
        if (task.getUri() != null) {
            App.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    File file = new File(task.getPath());
                    SizeFormatter.deleteFile(file);
                }
            });
        }
    }

    /**
     * Logs the APK file name only while the upload_name preference is on.
     */
    private void logShareApkName(String path) {
        if (!TextUtils.isEmpty(path)) {
            boolean enabled = PrefsHelper.getBoolean("upload_name", false);
            if (enabled && FileTypeUtil.isApk(path)) {
                Analytics.logEvent("Share_Apk_Name", new File(path).getName());
            }
        }
    }

    /**
     * The completion block runs when groups exist, no task is in state 0 or 1 and the group count
     * differs from lastTaskCount. Example: one finished group with lastTaskCount 0 runs it and
     * stores 1; later calls skip it until onTaskStart resets the count or a second group arrives.
     * The background notification is refreshed on every call while paused.
     */
    private void refreshStatus() {
        boolean isFinished = true;
        ArrayList<TaskGroup> taskGroups = TaskGroupStore.getGroups();
        if (taskGroups != null) {
            for (TaskGroup group : taskGroups) {
                ArrayList<Task> tasks = group.getTasks();
                if (tasks != null) {
                    for (Task task : tasks) {
                        if (task.getState() == 0 || task.getState() == 1) {
                            isFinished = false;
                            break;
                        }
                    }
                }
            }
        }
        if (!taskGroups.isEmpty() && isFinished && lastTaskCount != taskGroups.size()) {
            stopTimers();
            progressBar.resetFlow();
            animatePanels();
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
            if (transferListAdapter != null) {
                transferListAdapter.notifyDataSetChanged();
            }
            updateTitle();
            if (completionPending) {
                // completionNotifier starts only if a task started since the last completion.
                completionNotifier.start();
                completionPending = false;
            }
            lastTaskCount = taskGroups.size();
        }
        updateBackgroundNotification();
    }

    private void updateBackgroundNotification() {
        if (paused) {
            showBackgroundNotification();
        }
    }

    /**
     * When no row matches, index stays 0 and row 0 is refreshed. With fullRebind true the row is
     * fully rebound. With fullRebind false a non-null payload is passed so the adapter can do a
     * partial bind.
     */
    private void refreshTaskItem(Task task, boolean fullRebind) {
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems == null) return;
        int index = 0;
        for (ListItem listItem : listItems) {
            if (listItem instanceof FileGroupItem) continue;
            else if (listItem instanceof DirSummaryItem) continue;
            else if (listItem instanceof AdItem) continue;
            else if (listItem instanceof ApkItem) {
                Task itemTask = ((ApkItem) listItem).task;
                if (itemTask instanceof Task && itemTask.getTaskId().equals(task.getTaskId())) {
                    index = listItems.indexOf(listItem);
                    break;
                }
            } else if (listItem instanceof TaskFileItem) {
                Task itemTask = ((TaskFileItem) listItem).task;
                if (itemTask instanceof Task && itemTask.getTaskId().equals(task.getTaskId())) {
                    index = listItems.indexOf(listItem);
                    break;
                }
            } else if (listItem instanceof AttachmentHeaderItem2) {
                AttachmentHeaderItem2 headerItem2 = (AttachmentHeaderItem2) listItem;
                if (headerItem2.task.getTaskId().equals(task.getTaskId())) {
                    index = listItems.indexOf(headerItem2);
                    break;
                }
            } else if (listItem instanceof AttachmentFileItem) {
                AttachmentFileItem fileItem = (AttachmentFileItem) listItem;
                if (fileItem.task.getTaskId().equals(task.getTaskId())) {
                    index = listItems.indexOf(fileItem);
                    break;
                }
            } else if (listItem instanceof AttachmentFileItem2) {
                AttachmentFileItem2 fileItem2 = (AttachmentFileItem2) listItem;
                if (fileItem2.task.getTaskId().equals(task.getTaskId())) {
                    index = listItems.indexOf(fileItem2);
                    break;
                }
            } else if (listItem instanceof AttachmentHeaderItem) {
                AttachmentHeaderItem headerItem1 = (AttachmentHeaderItem) listItem;
                if (headerItem1.task.getTaskId().equals(task.getTaskId())) {
                    index = listItems.indexOf(headerItem1);
                    break;
                }
            }
        }
        if (fullRebind) {
            transferListAdapter.notifyItemChanged(index);
        } else {
            transferListAdapter.notifyItemChanged(index, 12345);
        }
    }

    @Override
    public void onTaskWaiting(Task task) {
        task.setEndTime(System.currentTimeMillis());
        Log.i("jfopwefeo", "onTaskFinished: " + task.getState());
        updateProgressBar();
        refreshStatus();
        refreshTaskItem(task, true);
        saveRecord(task);
    }

    @Override
    public void onTaskAdded(final Task task) {
        if (!paused && transferListAdapter != null) {
            refreshTaskItem(task, false);
        }
    }

    /**
     * Writes on a background thread with a fresh DAO; for type-2 tasks records with the same _path
     * are deleted first, so such a path keeps a single record.
     */
    private void saveRecord(final Task task) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                TransferRecordDao recordDao = new TransferRecordDao();
                if (task.getType() == 2) {
                    recordDao.deleteByColumn("_path", task.getPath());
                }
                recordDao.insert(FileInfo2.fromTask(task));
            }
        });
    }

    @Override
    public void onMessage(String groupId) {
        startTimers();
        TaskGroup group = TaskRegistry.getInstance().findGroup(groupId);
        if (group == null || transferListAdapter == null) return;
        group.setTimestamp(System.currentTimeMillis());
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems != null) {
            ArrayList<TaskGroup> taskGroups = new ArrayList<>();
            taskGroups.add(group);
            buildItems(taskGroups, listItems);
            transferListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTaskFinished(Task task) {
        if (task.getType() == 2) {
            refreshTaskItem(task, true);
        }
        restartBytes = task.getDownloaded();
        restartReset = false;
        Log.i("fowejofwj", "onTaskRestart: " + restartBytes);
    }

    @Override
    public void onGroupChanged(TaskGroup group) {
        ArrayList<Task> tasks = group.getTasks();
        if (tasks == null) return;
        for (Task task : tasks) {
            if (task.getState() == -2) {
                task.setState(1);
                refreshTaskItem(task, true);
            }
        }
    }

    /**
     * Acts once per stopped period and only on the main looper, so callers on other threads must
     * post to it, as onCommandReceived does. It switches the button and title to the stopped
     * state, hides the hint, clears the network binding, shows the progress dialog, stops the
     * Server service and UDP responder, and asks the service to notify clients.
     */
    public void onServerStopped() {
        if (serverStopped || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        serverStopped = true;
        actionButton.setBackgroundResource(R.drawable.f0);
        actionButton.setText(R.string.c7);
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        unbindNetwork();
        showProgressDialog();
        stopServer();
        stopUdpResponder();
        updateTitle();
        sendShutdownToClients();
    }

    private void sendShutdownToClients() {
        startService(new Intent(this, Server.class).setAction("shutdown_send_clients"));
    }

    /**
     * One dialog instance is reused, and each show refreshes its mode, entry flag and byte counts;
     * nothing is shown when it is already up or the activity is going away.
     */
    public void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new TransferProgressDialog(this);
        }
        progressDialog.setMode(1);
        progressDialog.setEntry(entry);
        progressDialog.updateProgress(TaskGroupStore.getTotalSize(), TaskGroupStore.getCurrentSize());
        progressDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cf) {
            hintView.setVisibility(View.GONE);
        } else if (view.getId() == R.id.et) {
            Analytics.logEvent("Click_Transfer", "TransferClick_Complete");
            handleExit();
        } else {
            Analytics.logEvent("Click_Transfer", "TransferClick_SendMore");
            if (serverStopped) {
                setPendingTask(null);
                showProgressDialog();
            } else {
                openFileSelect();
            }
        }
    }

    /**
     * File selection is opened with action_ "get_data_s" and the entry flag.
     */
    private void openFileSelect() {
        startActivity(new Intent(this, FileSelectActivity.class).putExtra("action_", "get_data_s").putExtra("entry", entry));
    }

    @Override
    public void onBackPressed() {
        if (storageFullPanel != null && storageFullPanel.isShowing()) {
            storageFullPanel.hide();
        } else {
            handleExit();
        }
    }

    public long getMaxSpeed() {
        return maxSpeed;
    }

    public int getSuccessCount() {
        return successCount;
    }

    /**
     * When already stopped the screen finishes at once; otherwise a confirmation dialog leads to
     * exitAfterCancel, and its negative button only closes the dialog.
     */
    private void handleExit() {
        if (serverStopped) {
            finishTransfer();
            return;
        }
        if (isActive()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cn)
                    .setMessage(R.string.cm)
                    .setNegativeButton(R.string.b2, null)
                    .setPositiveButton(R.string.cl, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAfterCancel();
                        }
                    })
                    .show();
        }
    }

    /**
     * Average speed is bytes times 1000 over milliseconds, i.e. bytes per second, with a zero
     * duration raised to 1 ms to avoid dividing by zero. Example: 50,000,000 bytes over 20,000 ms
     * give 2,500,000. The peak tick speed is preferred whenever it is positive.
     */
    private void finishTransfer() {
        long currentSize = TaskGroupStore.getCurrentSize();
        long totalDuration = TaskGroupStore.getTotalDuration();
        if (totalDuration == 0) {
            totalDuration = 1;
        }
        long average = (long) (1000.0F * currentSize / totalDuration);
        Log.i("fowejofwj", "trans: " + currentSize + "     " +
                "time: " + totalDuration + "    average: " + average + "    max: " + maxSpeed);
        long speed = maxSpeed > 0 ? maxSpeed : average;
        long size = TaskGroupStore.getCurrentSize();
        // A non-positive success count becomes -1 so the check below fails; CompleteActivity opens
        // only when speed, size and count are all positive. Otherwise a ConfigSlot with val 1 is
        // posted and, for entry launches, MainActivity is started before finishing.
        int count = successCount <= 0 ? -1 : successCount;
        if (speed > 0 && size > 0 && count > 0) {
            startActivity(new Intent(this, CompleteActivity.class)
                    .putExtra("trans_size", size)
                    .putExtra("speed", speed)
                    .putExtra("count", count)
                    .putExtra("type", 1)
                    .putExtra("entry", entry));
            finish();
        } else {
            ConfigStore.ConfigSlot slot = new ConfigStore.ConfigSlot();
            slot.val = 1;
            ConfigStore.getInstance().post(slot);
            if (entry) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
    }

    /**
     * Every ready task becomes -3 and the peer gets e_cancel plus its id; then an exit command
     * carries the address from UserInfoHolder's user info, or ApAddressHelper's when none is set,
     * and the screen finishes.
     */
    public void exitAfterCancel() {
        ArrayList<TaskGroup> taskGroups = TaskGroupStore.getGroups();
        for (TaskGroup group : taskGroups) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks == null) continue;
            for (Task task : tasks) {
                if (task.isReady()) {
                    task.setState(-3);
                    sendCommand("e_cancel:" + task.getTaskId());
                }
            }
        }
        UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
        String local = ApAddressHelper.getAddress();
        Log.i("jfpwefpsd", "local: " + local + "    user: " + userInfo);
        sendCommand("exit:" + (userInfo != null ? userInfo.getUserIp() : local));
        finishTransfer();
    }

    /**
     * Linear search over the task-bearing rows by task id; outIndex, when given, receives the row
     * position. Returns null when the adapter has no list or no row matches.
     */
    public Task findTask(String id, int[] outIndex) {
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems != null) {
            for (ListItem listItem : listItems) {
                Task task = null;
                if (listItem instanceof TaskFileItem) {
                    task = ((TaskFileItem) listItem).task;
                } else if (listItem instanceof ApkItem) {
                    task = ((ApkItem) listItem).task;
                } else if (listItem instanceof AttachmentFileItem) {
                    task = ((AttachmentFileItem) listItem).task;
                } else if (listItem instanceof AttachmentHeaderItem2) {
                    task = ((AttachmentHeaderItem2) listItem).task;
                } else if (listItem instanceof AttachmentFileItem2) {
                    task = ((AttachmentFileItem2) listItem).task;
                } else if (listItem instanceof AttachmentHeaderItem) {
                    task = ((AttachmentHeaderItem) listItem).task;
                }
                if (task == null) continue;
                if (task.getTaskId().equals(id)) {
                    if (outIndex != null) {
                        outIndex[0] = listItems.indexOf(listItem);
                    }
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Marks the task -3 for a cancel and -1 otherwise, then runs onTaskWaiting on the main thread;
     * a null task is ignored.
     */
    private void postTaskStatus(final Task task, int pos, final boolean cancelled) {
        if (task != null) {
            task.setState(cancelled ? -3 : -1);
            App.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onTaskWaiting(task);
                }
            });
        }
    }

    @Override
    public void onCommandReceived(String cmd) {
        if (!cmd.contains(":")) return;
        if (cmd.contains("exit:")) {
            UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
            sendCommand("exit_ok:" + (userInfo == null ? ApAddressHelper.getAddress() : userInfo.getUserIp()));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onServerStopped();
                }
            });
            return;
        }
        int colonIndex = cmd.indexOf(":");
        if (colonIndex <= 0) return;
        final String taskId = cmd.substring(colonIndex + 1);
        // Example: "cancel:all" gives payload "all"; it is ignored when the peer reports app
        // version code 4 or higher, otherwise every pending type-1 task is queued.
        if ("all".equals(taskId)) {
            UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
            if (userInfo != null && userInfo.getAppVersionCode() >= 4) {
                return;
            }
            queueAllPending();
            return;
        }
        // Example: "x:retry:abc" gives payload "retry:abc", and the lookup uses "abc"; on the main
        // thread that task goes back to state 1, is resent, and the list is redrawn.
        if (taskId.startsWith("retry")) {
            App.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Task task = findTask(taskId.replace("retry:", ""), new int[1]);
                    if (task != null) {
                        task.setState(1);
                        sendSingleTask(task);
                    }
                    if (transferListAdapter != null) {
                        transferListAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else if (taskId.startsWith("_mem_")) {
            // A _mem_ payload marks the named task -2 and dispatches it as an error.
            Task task = findTask(taskId.replace("_mem_", ""), null);
            if (task != null) {
                task.setState(-2);
                TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
            }
            return;
        }
        // Any other payload is a plain task id: e_cancel commands set -3 and the rest -1, and a
        // task still in state 0 first gets its start time. Example: "e_cancel:abc" cancels task
        // abc.
        int[] indexHolder = new int[1];
        Task task = findTask(taskId, indexHolder);
        if (task != null) {
            if (task.getState() == 0) {
                task.setStartTime(System.currentTimeMillis());
            }
        }
        postTaskStatus(task, indexHolder[0], cmd.startsWith("e_cancel"));
    }

    /**
     * Only TaskFileItem and ApkItem rows whose task is type 1 and in state 0 or 1 are moved to -1,
     * stamped with a start time and dispatched as waiting.
     */
    private void queueAllPending() {
        List<ListItem> listItems = transferListAdapter.getItems2();
        if (listItems == null) return;
        for (ListItem listItem : listItems) {
            Task task = null;
            if (listItem instanceof TaskFileItem) {
                task = ((TaskFileItem) listItem).task;
            } else if (listItem instanceof ApkItem) {
                task = ((ApkItem) listItem).task;
            }
            if (task != null) {
                int state = task.getState();
                if (state == 0 || state == 1) {
                    int type = task.getType();
                    if (type == 1) {
                        task.setState(-1);
                        task.setStartTime(System.currentTimeMillis());
                        TaskEventDispatcher.dispatchTaskWaiting(task);
                    }
                }
            }
        }
    }

    @Override
    public void onAdLoaded(AdHelper ad) {
        if (listAdEnabled) {
            if (!ProUtils.isPro()) {
                if (isActive()) {
                    AdViewUtils.releaseAdView(transferListAdapter.footerView);
                    transferListAdapter.footerView = (ad != null) ? ad.getAdView() : null;
                    transferListAdapter.notifyDataSetChanged();
                    AdManager2.getInstance().releaseAd(ad);
                }
            }
        }
    }

}
