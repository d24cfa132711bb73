package com.Game.Share.File.Transfer.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ReceiveActivity;
import com.Game.Share.File.Transfer.WaitingActivity;
import com.Game.Share.File.Transfer.server.UdpResponder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.Game.Share.File.Transfer.bean.FileInfo2;

import app.transfer.HotspotManager;
import app.transfer.TransferRecordDao;
import app.transfer.PrefsHelper;
import app.transfer.UserInfoHolder;
import xyz.alsanex.sharesdk.sockets.CommandCallback;
import xyz.alsanex.sharesdk.sockets.CommandDispatcher;
import xyz.alsanex.sharesdk.sockets.EngineHarness;
import xyz.alsanex.sharesdk.sockets.Server;
import xyz.alsanex.sharesdk.sockets.UserInfo;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskTracker;

/**
 * The receiving phone on Robolectric's radios (HotspotShadow, DirectShadow report the hotspot and
 * the group), the sending phone as the engine driven by Server's actions to 127.0.0.1
 * (EngineHarness). Services the app starts are hosted here as the system would: one instance per
 * class, each start handed to it, destroyed on stopService/stopSelf.
 */
@Config(shadows = {HotspotShadow.class, DirectShadow.class, InstallSessionShadow.class})
public abstract class ReceiveHarness extends EngineHarness {
    static final String RECEIVER = "Receiver", SENDER = "Sender";
    static final String AP_SSID = "AndroidShare_4821", AP_KEY = "k3yPass77";

    final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
    final List<Intent> services = new ArrayList<>();
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private BroadcastReceiver otherPhone;
    /** The sender phone's link probe answerer, run by its SendActivity while connected. */
    UdpResponder senderLink;
    private final List<CommandCallback> listening = new ArrayList<>();
    WifiManager wifi;

    @Before
    public void setUpReceiver() {
        // History here is what the app writes; the engine harness's own recorder stays out.
        TaskEventDispatcher.removeListener(events);
        HotspotShadow.clear();
        DirectShadow.clear();
        InstallSessionShadow.committed = null;
        ReflectionHelpers.setStaticField(HotspotManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UserInfoHolder.class, "instance", null);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both phones run a current build: the manifest's versionCode 1 is below every peer check
        // the code makes (4, 6, 9), so the installed package reports a current one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 10;
        PrefsHelper.putString("user_name", RECEIVER);
        PrefsHelper.putInt("profile", 5);
        PrefsHelper.putBoolean("perm_showed_r", true);
        PrefsHelper.putBoolean("battery_showed", true);
    }

    @After
    public void tearDownReceiver() {
        if (otherPhone != null) LocalBroadcastManager.getInstance(app).unregisterReceiver(otherPhone);
        if (senderLink != null) senderLink.stop();
        for (CommandCallback c : listening) CommandDispatcher.unregisterCallback(c);
        for (ActivityController<? extends Activity> c : screens) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        for (ServiceController<? extends Service> c : hosted.values()) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        idle();
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    @SuppressWarnings("unchecked")
    ActivityController<ReceiveActivity> controllerOf(ReceiveActivity activity) {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == activity) return (ActivityController<ReceiveActivity>) c;
        }
        throw new AssertionError("not launched here");
    }

    /** Home screen "receive" -> pre-check (code 2) -> waiting screen. */
    WaitingActivity openWaiting() {
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.main_receive).performClick();
        Intent check = started(ConnectionCheckActivity.class);
        assertEquals(2, check.getIntExtra("code", 0));
        launch(ConnectionCheckActivity.class, check);
        return launch(WaitingActivity.class, started(WaitingActivity.class));
    }

    /** The device reports the local-only hotspot up; the app opens its servers on it. */
    void hotspotUp() {
        pump("the hotspot request", () -> HotspotShadow.callback != null);
        HotspotShadow.reportStarted(AP_SSID, AP_KEY);
        pump("the receiver's servers", () -> open(45312, 35541, 35561, 55236));
    }

    /**
     * The sender joins (ScanActivityNew's connect_accept_server to the gateway, 127.0.0.1); the
     * waiting screen hands over to ReceiveActivity. In one JVM the sender phone's own
     * get_user_info (the receiver's info) reaches this phone's holder too: otherPhone keeps this
     * phone's view, the sender's info.
     */
    ReceiveActivity senderConnects() {
        PrefsHelper.putString("user_name", SENDER);
        PrefsHelper.putInt("profile", 3);
        String payload = UserInfo.buildInfoJson(HOST, 0);
        PrefsHelper.putString("user_name", RECEIVER);
        PrefsHelper.putInt("profile", 5);
        final UserInfo[] senderInfo = new UserInfo[1];
        otherPhone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UserInfo info = intent.getParcelableExtra("info");
                if (String.valueOf(info).contains("userName='" + SENDER + "'")) senderInfo[0] = info;
                else UserInfoHolder.getInstance().setUserInfo(senderInfo[0]);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(otherPhone, new IntentFilter("get_user_info"));
        start(action("connect_accept_server").putExtra("userInfo", payload).putExtra("host", HOST));
        Intent intent = started(ReceiveActivity.class);
        pump("the sender's servers", () -> open(35542, 35562, 55235));
        if (senderLink == null) {
            senderLink = new UdpResponder();
            senderLink.start2();
        }
        return launch(ReceiveActivity.class, intent);
    }

    /** Commands that reach the sender's command server (55235), as its SendActivity would hear them. */
    List<String> peerCommands() {
        final List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
        CommandCallback callback = seen::add;
        CommandDispatcher.registerCallback(callback);
        listening.add(callback);
        return seen;
    }

    /** The sender's command to this phone's command server (SendActivity.sendCommand). */
    void senderSays(String cmd) {
        start(action("connect_cmd_server").putExtra("host", HOST).putExtra("port", 55236).putExtra("cmd", cmd));
    }

    /** The transfer screen's row of a task, laid out. */
    View row(ReceiveActivity receive, String taskId) {
        final int[] at = new int[1];
        receive.findTaskById(taskId, at);
        final RecyclerView list = receive.findViewById(R.id.kb);
        list.scrollToPosition(at[0]);
        pump("the row laid out", () -> {
            idle(20);
            return list.findViewHolderForAdapterPosition(at[0]) != null;
        });
        return list.findViewHolderForAdapterPosition(at[0]).itemView;
    }

    /** SendActivity.createTransferGroup on the other phone (its own TaskTracker only). */
    static String senderGroup(Task... tasks) {
        TaskGroup group = new TaskGroup(new ArrayList<Task>());
        group.setState(1);
        group.setGroupId("group_" + UUID.randomUUID());
        for (Task task : tasks) {
            task.setGroupId(group.getGroupId());
            group.addTask(task);
        }
        TaskTracker.getInstance().addGroup(group);
        return group.getGroupId();
    }

    /** This phone's history records of received files. */
    static List<FileInfo2> incoming() {
        return new TransferRecordDao().queryAll().stream().filter(r -> r.type == 2).collect(Collectors.toList());
    }

    static boolean open(int... ports) {
        for (int port : ports) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(HOST, port), 500);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper and hosts started services until the condition holds, or fails. */
    void pump(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            route();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void route() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (Server.class.getName().equals(name)) {
                start(next);
                continue;
            }
            services.add(next);
            ServiceController<? extends Service> c = hosted.get(name);
            try {
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                    hosted.put(name, c);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            c.withIntent(next).startCommand(0, services.size());
            if (shadowOf(c.get()).isStoppedBySelf()) hosted.remove(name).destroy();
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = hosted.remove(next.getComponent().getClassName());
            if (c != null) c.destroy();
        }
    }

    /** The next started activity of that class (others started meanwhile are skipped). */
    Intent started(final Class<? extends Activity> cls) {
        final Intent[] found = new Intent[1];
        pump(cls.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    boolean startedService(String cls, String action) {
        for (Intent i : services) {
            if (i.getComponent().getClassName().endsWith(cls) && (action == null || action.equals(i.getAction()))) return true;
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
