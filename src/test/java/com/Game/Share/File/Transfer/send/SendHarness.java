package com.Game.Share.File.Transfer.send;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.transfer.DeviceNameParser;
import com.king.zxing.util.CodeUtils;
import app.transfer.PrefsHelper;
import app.transfer.TaskManager;
import xyz.alsanex.sharesdk.sockets.EngineHarness;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskTracker;

/**
 * The sending phone on Robolectric's radios, the receiving phone as the engine's servers on
 * 127.0.0.1 (EngineHarness). The test reports what the device would: scan results, the joined
 * network and its DHCP lease, Wi-Fi Direct services (P2pShadow), camera frames (CameraShadow).
 */
@Config(shadows = {P2pShadow.class, CameraShadow.class, BtDeviceShadow.class})
public abstract class SendHarness extends EngineHarness {
    /** 127.0.0.1 as DhcpInfo and WifiInfo hold it (little-endian). */
    static final int LOOPBACK = 0x0100007f;
    static final String RECEIVER = "Receiver";
    static final String RECEIVER_SSID = DeviceNameParser.buildSsid(RECEIVER, 5);

    WifiManager wifi;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void setUpDevice() {
        P2pShadow.clear();
        BtDeviceShadow.clientSockets.clear();
        wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        radios(true);
        PrefsHelper.putString("user_name", "Sender");
        PrefsHelper.putInt("profile", 3);
        PrefsHelper.putBoolean("perm_showed_s", true);
        PrefsHelper.putBoolean("qr_scan_showed", true);
    }

    /** Starts an activity as the app would and closes it after the test (its receivers and callbacks are static-held). */
    <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        launched.add(controller);
        return controller;
    }

    @After
    public void closeActivities() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = launched.get(i);
            try {
                controller.pause().stop();
            } catch (RuntimeException ignored) {
            }
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        TaskManager.getInstance().clear();
    }

    void radios(boolean on) {
        wifi.setWifiEnabled(on);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(on);
        if (on) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /** What the next Wi-Fi scans return (the app's own periodic startScan delivers them). */
    void scanResults(String... ssidAndCaps) {
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i < ssidAndCaps.length; i += 2) {
            list.add(ShadowScanResult.newInstance(ssidAndCaps[i], "02:00:00:00:00:0" + i, ssidAndCaps[i + 1], -40, 2412));
        }
        shadowOf(wifi).setScanResults(list);
    }

    /**
     * The device reports it joined ssid: connection info, a DHCP lease whose gateway (the
     * receiver) is 127.0.0.1, the CONNECTED broadcast, and (after WifiConnectionMonitor's 3 s
     * check) the Wi-Fi network becoming available to the app's network request.
     */
    void joinNetwork(String ssid) {
        // Robolectric's reconnect() (WifiConnector runs it on a background thread after addNetwork)
        // stores its own lease, 0x7f000001, which the app reads little-endian as 1.0.0.127: let it
        // happen first, then report the real lease, or the handshake goes to 1.0.0.127.
        await("the app's reconnect to reach the device", () -> wifi.getDhcpInfo() != null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        lease();
        NetworkInfo state = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, state));
        idle(3100);
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        await("the app's Wi-Fi network request", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
    }

    /** The joined network's DHCP lease: this phone and the gateway (the receiver) on 127.0.0.1. */
    void lease() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = LOOPBACK;
        dhcp.ipAddress = LOOPBACK;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** What the picker leaves in TaskManager: a file, a folder (with its listed paths) and an app. */
    Picks pick() throws IOException {
        Picks picks = new Picks();
        picks.file = randomFile(new File(sourceDir(), "clip.mp4"), 3 << 20);
        picks.folder = new File(sourceDir(), "album");
        randomFile(new File(picks.folder, "a.txt"), 10000);
        randomFile(new File(picks.folder, "b.jpg"), 70000);
        picks.apk = randomFile(new File(sourceDir(), "base.apk"), 200000);
        FileItem file = new FileItem();
        file.file = picks.file;
        FolderItem folder = new FolderItem();
        folder.path = picks.folder.getAbsolutePath();
        folder.paths = new ArrayList<>();
        for (File child : picks.folder.listFiles()) folder.paths.add(child.getAbsolutePath());
        FileInfo game = new FileInfo();
        game.label = "Game";
        game.sourceDir = picks.apk.getAbsolutePath();
        TaskManager.getInstance().add(file);
        TaskManager.getInstance().add(folder);
        TaskManager.getInstance().add(game);
        return picks;
    }

    static class Picks {
        File file, folder, apk;
    }

    /** The sender's tasks of SendActivity's groups (TaskTracker; the receiver's are in TaskRegistry). */
    static List<Task> sentTasks() {
        List<Task> tasks = new ArrayList<>();
        for (TaskGroup group : TaskTracker.getInstance().getGroups()) tasks.addAll(group.getTasks());
        return tasks;
    }

    /** The receiver's copy of a sent task, once it is whole. */
    Task arrived(Task sent) {
        Task in = received(sent.getGroupId(), sent);
        return in != null && in.getState() == 2 ? in : null;
    }

    /** A camera preview frame (NV21) of the camera's preview size showing a QR code of text. */
    static byte[] frame(String text) {
        Camera.Size size = CameraShadow.opened.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h);
        Bitmap qr = CodeUtils.createQRCode(text, side);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 0x80);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                nv21[y * w + x] = (byte) (qr.getPixel(x, y) == Color.BLACK ? 0 : 0xff);
            }
        }
        return nv21;
    }

    /** WifiConnector asked the device to join ssid (with that password, when one is given). */
    boolean joinedWith(String ssid, String password) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)
                    && (password == null || ("\"" + password + "\"").equals(config.preSharedKey))) return true;
        }
        return false;
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The next started activity of that class (others started meanwhile are skipped). */
    Intent started(final Class<? extends Activity> cls) {
        final Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " to start", () -> {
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
}
