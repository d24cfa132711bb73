package com.Game.Share.File.Transfer.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.Game.Share.File.Transfer.CompleteActivity;
import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.view.TransferProgressDialog;
import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.bean.DeviceIcons;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.QRScanActivity;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.SendActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.transfer.SizeFormatter;
import app.transfer.TaskManager;
import app.transfer.UserInfoHolder;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskGroupStore;

/** The sending jobs, each as the user runs it, through the app's own classes. */
public class SendJobsTest extends SendHarness {

    @Test
    public void preCheckFixesEachRowThenOpensTheDefaultScanScreen() {
        radios(false);
        ConnectionCheckActivity check = launch(ConnectionCheckActivity.class, new Intent(app, ConnectionCheckActivity.class).putExtra("code", 1).putExtra("entry", true)).get();
        assertTrue("location, GPS, Bluetooth and Wi-Fi rows", shown(check, R.id.hq) && shown(check, R.id.f4)
                && shown(check, R.id.be) && shown(check, R.id.q6));
        assertFalse("hotspot is off: no row", shown(check, R.id.fy));

        click(check, R.id.in);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(shown(check, R.id.b_));

        click(check, R.id.ip);
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        assertEquals(18, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        check.onRequestPermissionsResult(18, request.requestedPermissions, new int[]{0, 0});
        idle();
        assertTrue(shown(check, R.id.ho));

        click(check, R.id.io);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(check).peekNextStartedActivityForResult().intent.getAction());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        assertFalse(shown(check, R.id.io));
        assertFalse("Wi-Fi still off", check.isFinishing());

        click(check, R.id.iq);
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        Intent next = started(ScanActivity.class);
        assertTrue(next.getBooleanExtra("entry", false));
        assertTrue(check.isFinishing());
    }

    @Test
    public void scanShowsEmptyStateThenRetryListsWifiAndWifiDirectReceivers() {
        scanResults("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        ScanActivity scan = launch(ScanActivity.class, new Intent(app, ScanActivity.class)).get();
        idle(15000);
        assertTrue("empty state after the scan timeout", shown(scan, R.id.kg));

        scanResults("HomeNet", "[WPA2-PSK-CCMP][ESS]", RECEIVER_SSID, "[ESS]");
        click(scan, R.id.kg);
        final ViewGroup radar = scan.findViewById(R.id.l4);
        await("the Wi-Fi receiver listed", () -> radar.getChildCount() == 1);
        assertEquals(RECEIVER, name(radar, 0));
        assertEquals("avatar 5 from the SSID", DeviceIcons.getIconRes(5), avatar(radar, 0));

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "aa:bb:cc:dd:ee:ff";
        peer.deviceName = "Android_p2p";
        Map<String, String> txt = new HashMap<>();
        txt.put("network_name", "DIRECT-xy-Tablet");
        txt.put("pass", "p2p-pass-1");
        txt.put("icon", "2");
        txt.put("user_name", "Tablet");
        P2pShadow.txtListener.onDnsSdTxtRecordAvailable("share._tcp.local.", txt, peer);
        idle();
        assertEquals(2, radar.getChildCount());
        assertEquals("Tablet", name(radar, 1));
        assertEquals(DeviceIcons.getIconRes(2), avatar(radar, 1));
        idle(16000);
        assertFalse("found receivers stop the timeout", shown(scan, R.id.kg));
        assertEquals(2, radar.getChildCount());
    }

    @Test
    public void tappingAReceiverJoinsItsNetworkHandshakesAndOpensSendActivity() {
        openReceiver();
        scanResults(RECEIVER_SSID, "[ESS]");
        ScanActivity scan = launch(ScanActivity.class, new Intent(app, ScanActivity.class).putExtra("entry", true)).get();
        final ViewGroup radar = scan.findViewById(R.id.l4);
        await("the receiver listed", () -> radar.getChildCount() == 1);

        radar.getChildAt(0).performClick();
        idle();
        assertTrue("connecting screen", scan.getSupportFragmentManager().findFragmentByTag("_connect") != null);
        await("WifiConnector to join the receiver's network", () -> joinedWith(RECEIVER_SSID, null));

        joinNetwork(RECEIVER_SSID);
        Intent send = started(SendActivity.class);
        assertTrue(send.getBooleanExtra("entry", false));
        assertTrue("the receiver's user info kept", UserInfoHolder.getInstance().getUserInfo() != null);
        awaitPorts(35542, 35562, 55235);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void qrCodeInACameraFrameConnectsAndOtherCodesAreIgnored() {
        ScanActivity scan = launch(ScanActivity.class, new Intent(app, ScanActivity.class)).get();
        click(scan, R.id.l3);
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), request.intent.getComponent().getClassName());
        QRScanActivity qr = launch(QRScanActivity.class, request.intent).get();
        SurfaceView preview = qr.findViewById(R.id.nk);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue("camera opened", CameraShadow.opened != null);

        shadowOf(CameraShadow.opened).invokePreviewCallback(frame("Scan me for a discount"));
        long until = System.currentTimeMillis() + 1500;
        await("a moment of scanning", () -> System.currentTimeMillis() > until);
        assertFalse("another form is ignored", qr.isFinishing());

        final byte[] code = frame(RECEIVER_SSID + ":null:" + RECEIVER);
        await("the receiver's code read", () -> {
            shadowOf(CameraShadow.opened).invokePreviewCallback(code);
            return qr.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        idle();
        Fragment connecting = scan.getSupportFragmentManager().findFragmentByTag("_connect");
        assertEquals("connecting to the code's name", RECEIVER, connecting.getArguments().getString("name"));
        await("WifiConnector to join the receiver's network", () -> joinedWith(RECEIVER_SSID, null));
    }

    @Test
    public void sendActivitySendsFileFolderAndAppThenSendMoreInTheSameConnection() throws IOException {
        openReceiver();
        lease();
        Picks picks = pick();
        ActivityController<SendActivity> controller = launch(SendActivity.class, new Intent(app, SendActivity.class).putExtra("entry", true));
        SendActivity send = controller.get();
        final List<Task> sent = sentTasks();
        assertEquals(3, sent.size());
        assertEquals("Game.apk", sent.get(2).getFileName());
        await("all three whole at the receiver", () -> sent.stream().allMatch(t -> t.getState() == 2 && arrived(t) != null));
        assertArrayEquals(bytes(picks.file), bytes(new File(arrived(sent.get(0)).getPath())));
        assertArrayEquals(bytes(new File(picks.folder, "b.jpg")), bytes(new File(arrived(sent.get(1)).getPath(), "b.jpg")));
        assertArrayEquals(bytes(picks.apk), bytes(new File(arrived(sent.get(2)).getPath())));
        idle(1000);
        ProgressBar bar = send.findViewById(R.id.jc);
        // One JVM: TaskGroupStore also holds the receiver's copy of the group, so the total is read from it.
        assertEquals(TaskGroupStore.getTotalSize() / 1024, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        for (Task task : sent) assertTrue("a row for " + task.getFileName(), send.findTask(task.getTaskId(), null) != null);

        click(send, R.id.m1);
        Intent select = started(FileSelectActivity.class);
        assertEquals("get_data_s", select.getStringExtra("action_"));
        FileSelectActivity more = launch(FileSelectActivity.class, select).get();
        FileItem doc = new FileItem();
        doc.file = randomFile(new File(sourceDir(), "notes.pdf"), 50000);
        TaskManager.getInstance().add(doc);
        click(more, R.id.lx);
        controller.newIntent(started(SendActivity.class));
        idle();
        final List<Task> all = sentTasks();
        assertEquals(4, all.size());
        await("the added file whole at the receiver", () -> arrived(all.get(3)) != null);
        assertArrayEquals(bytes(doc.file), bytes(new File(arrived(all.get(3)).getPath())));
    }

    @Test
    public void completeConfirmsExitThenShowsSizeSpeedCountAndLastRecords() throws IOException {
        openReceiver();
        lease();
        FileItem song = new FileItem();
        song.file = randomFile(new File(sourceDir(), "song.mp3"), 400000);
        TaskManager.getInstance().add(song);
        SendActivity send = launch(SendActivity.class, new Intent(app, SendActivity.class)).get();
        final Task sent = sentTasks().get(0);
        await("the file whole at the receiver", () -> arrived(sent) != null && sent.getState() == 2);

        click(send, R.id.et);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent done = started(CompleteActivity.class);
        // One JVM: TaskGroupStore also holds the receiver's copy, so the size is read from it.
        assertEquals(TaskGroupStore.getCurrentSize(), done.getLongExtra("trans_size", 0));
        assertTrue(done.getLongExtra("trans_size", 0) >= 400000 && done.getIntExtra("count", 0) >= 1);
        assertTrue(done.getLongExtra("speed", 0) > 0);
        assertTrue(send.isFinishing());

        CompleteActivity complete = launch(CompleteActivity.class, done).get();
        assertEquals(SizeFormatter.format(done.getLongExtra("trans_size", 0)), ((TextView) complete.findViewById(R.id.k8)).getText().toString());
        RecyclerView records = complete.findViewById(R.id.kb);
        assertTrue("last records listed", records.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void brokenConnectionOffersReconnectThroughTheScanScreen() throws IOException {
        lease();
        FileItem clip = new FileItem();
        clip.file = randomFile(new File(sourceDir(), "clip.mp4"), 100000);
        TaskManager.getInstance().add(clip);
        SendActivity send = launch(SendActivity.class, new Intent(app, SendActivity.class).putExtra("entry", true)).get();
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("TransferProgressDialog shown", sheet instanceof TransferProgressDialog && sheet.isShowing());
        sheet.findViewById(R.id.k_).performClick();
        idle();
        Intent again = started(ScanActivity.class);
        assertEquals(-2, again.getIntExtra("from", 0));
        assertTrue(again.getBooleanExtra("net_err", false) && again.getBooleanExtra("entry", false));
        assertFalse(sheet.isShowing());
    }

    static int avatar(ViewGroup radar, int i) {
        return shadowOf(((ImageView) radar.getChildAt(i).findViewById(R.id.cu)).getDrawable()).getCreatedFromResId();
    }

    static String name(ViewGroup radar, int i) {
        return ((TextView) radar.getChildAt(i).findViewById(R.id.i9)).getText().toString();
    }
}
