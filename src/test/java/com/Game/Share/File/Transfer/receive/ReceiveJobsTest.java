package com.Game.Share.File.Transfer.receive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.wifi.p2p.WifiP2pGroup;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Game.Share.File.Transfer.CompleteActivity;
import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.server.HotspotService;
import com.Game.Share.File.Transfer.ReceiveActivity;
import com.Game.Share.File.Transfer.WaitingActivity;
import com.Game.Share.File.Transfer.fragment.QrWaitingFragment;
import com.Game.Share.File.Transfer.fragment.SavePathFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import app.transfer.BundleEventBus;
import app.transfer.DeviceNameParser;
import app.transfer.EventSubscribe;
import app.transfer.HotspotManager;
import app.transfer.MimeUtils;
import app.transfer.PrefsHelper;
import app.transfer.TaskManager;
import app.transfer.SizeFormatter;
import app.transfer.StoragePaths;
import app.transfer.UserInfoHolder;
import xyz.alsanex.sharesdk.sockets.BluetoothServerHolder;
import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.FileEntry;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.TaskTracker;

/** The receiving jobs, each from the home screen through the app's own classes. */
public class ReceiveJobsTest extends ReceiveHarness {

    @Test
    public void waitingScreenOpensHotspotShowsQrAndServesPassword() throws Exception {
        WaitingActivity waiting = openWaiting();
        hotspotUp();
        assertTrue(startedService("HotspotService", "transfer.open_ap"));
        QrWaitingFragment qr = (QrWaitingFragment) waiting.getSupportFragmentManager().findFragmentByTag("wait_frag");
        pump("the QR code", () -> qr.qrImage.getDrawable() != null);
        assertEquals(" " + AP_SSID, text(qr.getView(), R.id.fy));
        assertEquals(" " + AP_KEY, text(qr.getView(), R.id.ji));
        assertTrue(qr.getView().findViewById(R.id.jn).isShown());
        assertEquals(AP_SSID + ":" + AP_KEY, decode(qr.qrImage));
        assertTrue("HotspotManager keeps the reservation", HotspotManager.getInstance().isWifiApEnabled());
        SavePathFragment save = (SavePathFragment) waiting.getSupportFragmentManager().findFragmentByTag("storage");
        assertTrue(save.internalCheck.isChecked());

        pump("the Bluetooth password server", () -> BluetoothServerHolder.getServerSocket() != null);
        BluetoothSocket peer = shadowOf(BluetoothServerHolder.getServerSocket())
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        InputStream in = shadowOf(peer).getOutputStreamSink();
        byte[] got = new byte[AP_KEY.length()];
        int n = 0;
        while (n < got.length) n += in.read(got, n, got.length - n);
        assertEquals(AP_KEY, new String(got));

        // Leaving while the storage panel animates does not touch the panel's destroyed view.
        save.arrowView.performClick();
        waiting.getSupportFragmentManager().beginTransaction().remove(save).commitNow();
        idle(300);
    }

    @Test
    public void receivesGroupIntoTypeFoldersWithProgressAndHistory() throws Exception {
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        assertTrue(String.valueOf(UserInfoHolder.getInstance().getUserInfo()).contains("userName='" + SENDER + "'"));

        File movie = randomFile(new File(sourceDir(), "clip.mp4"), 3 << 20);
        File album = new File(sourceDir(), "album");
        File a = randomFile(new File(album, "a.txt"), 10000);
        File b = randomFile(new File(album, "sub/b.jpg"), 70000);
        final Task file = fileTask(movie), folder = folderTask(album, SizeFormatter.listChildPaths(album.getAbsolutePath()));
        String groupId = senderGroup(file, folder);
        sendListHeader(groupId);
        pump("both files received and recorded", () -> {
            TaskGroup in = TaskRegistry.getInstance().findGroup(groupId);
            return in != null && in.getTasks().stream().allMatch(t -> t.getState() == 2) && incoming().size() == 2;
        });

        TaskGroup in = TaskRegistry.getInstance().findGroup(groupId);
        assertArrayEquals(bytes(movie), bytes(new File(StoragePaths.getVideoDir(), "clip.mp4")));
        File out = new File(StoragePaths.getFilesDir(), "album");
        assertArrayEquals(bytes(a), bytes(new File(out, "a.txt")));
        assertArrayEquals(bytes(b), bytes(new File(out, "sub/b.jpg")));
        assertEquals(3, receive.adapter.getItems2().stream().filter(i -> !(i instanceof com.Game.Share.File.Transfer.bean.AdItem)).count());
        assertEquals(in.getTotalSize(), in.getCurrentSize());
        ProgressBar bar = receive.findViewById(R.id.jc);
        assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
        List<String> names = incoming().stream().map(r -> r.name).sorted().collect(Collectors.toList());
        assertEquals(List.of("album", "clip.mp4"), names);
    }

    @Test
    public void wifiDirectModeFormsAndPublishesGroup() throws Exception {
        PrefsHelper.putBoolean("wifi_direct_switch", true);
        PrefsHelper.putInt("trans_mode", 1);
        WaitingActivity waiting = openWaiting();
        pump("the Wi-Fi Direct channel", () -> DirectShadow.channel != null && startedService("DirectService", "transfer.p2p.open"));
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-xy-Receiver");
        group.setPassphrase("p2pPass99");
        ((ShadowWifiP2pManager) Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE))).setGroupInfo(DirectShadow.channel, group);
        idle(1100);
        QrWaitingFragment qr = (QrWaitingFragment) waiting.getSupportFragmentManager().findFragmentByTag("wait_frag");
        pump("servers and QR", () -> open(45312, 35541, 35561, 55236) && qr.qrImage.getDrawable() != null);
        assertEquals(" DIRECT-xy-Receiver", text(qr.getView(), R.id.fy));
        assertEquals(" p2pPass99", text(qr.getView(), R.id.ji));
        assertEquals("DIRECT-xy-Receiver:p2pPass99:" + RECEIVER, decode(qr.qrImage));
        String record = String.join(" ", DirectShadow.services.get(0).getSupplicantQueryList());
        assertTrue(record, record.contains(hex("network_name=DIRECT-xy-Receiver")) && record.contains(hex("pass=p2pPass99")));

        // retry while the group is up: it is removed, formed and published again
        qr.getView().findViewById(R.id.kg).performClick();
        assertEquals(View.VISIBLE, qr.getView().findViewById(R.id.cy).getVisibility());
        pump("the group published again", () -> DirectShadow.services.size() == 2
                && qr.getView().findViewById(R.id.cy).getVisibility() == View.GONE);
        assertEquals("DIRECT-xy-Receiver:p2pPass99:" + RECEIVER, decode(qr.qrImage));
    }

    @Test
    public void sendBackReachesSenderWhole() throws Exception {
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        receive.findViewById(R.id.m1).performClick();
        Intent pick = started(FileSelectActivity.class);
        assertEquals("get_data_r", pick.getStringExtra("action_"));
        FileSelectActivity select = launch(FileSelectActivity.class, pick);
        FileItem item = new FileItem();
        item.file = randomFile(new File(app.getCacheDir(), "mine/notes.pdf"), 200000);
        TaskManager.getInstance().add(item);
        idle();
        select.findViewById(R.id.lx).performClick();
        controllerOf(receive).newIntent(started(ReceiveActivity.class));
        File arrived = new File(StoragePaths.getDocumentsDir(), "notes.pdf");
        pump("the pick at the sender", () -> arrived.length() == item.file.length()
                && TaskTracker.getInstance().getGroups().stream().allMatch(g -> g.getTasks().stream().allMatch(t -> t.getState() == 2)));
        assertArrayEquals(bytes(item.file), bytes(arrived));
        assertTrue(select.isFinishing());
    }

    @Test
    public void exitConfirmedShowsTotalsAndRestoresNetwork() throws Exception {
        String btName = BluetoothAdapter.getDefaultAdapter().getName();
        openWaiting();
        hotspotUp();
        assertEquals(DeviceNameParser.buildBluetoothName(AP_SSID, RECEIVER, 5), BluetoothAdapter.getDefaultAdapter().getName());
        ReceiveActivity receive = senderConnects();
        File doc = randomFile(new File(sourceDir(), "report.pdf"), 300000);
        Task sent = fileTask(doc);
        String groupId = senderGroup(sent);
        sendListHeader(groupId);
        pump("the file", () -> sent.getState() == 2 && incoming().size() == 1);
        final List<String> atSender = peerCommands();

        receive.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent complete = started(CompleteActivity.class);
        controllerOf(receive).pause().stop().destroy();
        assertEquals(doc.length(), complete.getLongExtra("trans_size", 0));
        // This JVM's listeners also see the sender's own task stop, so the count may take both.
        assertTrue(complete.getIntExtra("count", 0) >= 1);
        assertEquals(2, complete.getIntExtra("type", 0));
        assertTrue(complete.getLongExtra("speed", 0) > 0);
        CompleteActivity totals = launch(CompleteActivity.class, complete);
        assertTrue(totals.findViewById(R.id.k8).isShown());
        assertEquals(SizeFormatter.format(doc.length()), ((TextView) totals.findViewById(R.id.k8)).getText().toString());
        pump("exit at the sender", () -> atSender.contains("exit:server"));

        // The sender answers as SendActivity does; StateRestoreService puts the device back.
        senderSays("exit_ok:" + HOST);
        pump("the restore", () -> !hosted.containsKey(HotspotService.class.getName()));
        assertTrue(HotspotShadow.stops > 0);
        assertEquals(btName, BluetoothAdapter.getDefaultAdapter().getName());
    }

    @Test
    public void leavingDuringTransferShowsNotificationThatReturns() throws Exception {
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        Task movie = fileTask(randomFile(new File(sourceDir(), "long.mp4"), 16 << 20));
        sendListHeader(senderGroup(movie));
        pump("the group listed", () -> receive.findTaskById(movie.getTaskId(), null) != null);
        controllerOf(receive).pause().stop();
        pump("the notification", () -> notifications().getNotification(46456) != null);
        Notification shown = notifications().getNotification(46456);
        Intent back = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ReceiveActivity.class.getName(), back.getComponent().getClassName());
        shown.contentIntent.send();
        controllerOf(receive).newIntent(started(ReceiveActivity.class)).restart().resume();
        pump("the notification removed", () -> notifications().getNotification(46456) == null);
    }

    @Test
    public void splitApkInstallsThroughSessionAndAttachmentSyncs() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        // An installed app with splits as the sender lists it: the base APK's path, its APKs as
        // the folder's files, and its source entries (InstalledAppLoader.getSourceFiles).
        File bundle = new File(sourceDir(), "com.game.demo-1");
        File base = randomFile(new File(bundle, "base.apk"), 40000);
        File split = randomFile(new File(bundle, "split_config.arm64_v8a.apk"), 20000);
        Task app1 = folderTask(bundle, List.of(base.getAbsolutePath(), split.getAbsolutePath()));
        app1.setPath(base.getAbsolutePath());
        app1.setFileName("Demo.apk");
        app1.setFiles(new HashSet<>(List.of(new FileEntry(base.getAbsolutePath(), base.length(), base.getName()),
                new FileEntry(split.getAbsolutePath(), split.length(), split.getName()))));
        File obb = randomFile(new File(sourceDir(), "main.1.com.game.demo.obb"), 30000);
        Attachment data = new Attachment(app1);
        data.setTaskId(UUID.randomUUID().toString());
        data.setPath(obb.getAbsolutePath());
        data.setHost(HOST);
        data.setMimeType(obb.getAbsolutePath());
        data.setTotalSize(obb.length());
        data.setFileName(obb.getName());
        data.setFileName2("com.game.demo");
        data.setType(1);
        String groupId = senderGroup(app1, data);
        sendListHeader(groupId);
        File synced = new File(MimeUtils.getDownloadDir(), "com.game.demo/" + obb.getName());
        pump("both received, the attachment synced", () -> {
            TaskGroup in = TaskRegistry.getInstance().findGroup(groupId);
            return in != null && synced.isFile() && in.findTask(data.getTaskId()).getState() == 4 && incoming().size() >= 2;
        });
        assertArrayEquals(bytes(obb), bytes(synced));
        List<String> records = incoming().stream().map(r -> r.name + ":" + r.path).collect(Collectors.toList());
        assertEquals(records.toString(), 2, records.size());

        TaskGroup in = TaskRegistry.getInstance().findGroup(groupId);
        Task received = in.findTask(app1.getTaskId());
        final List<BundleEventBus.BundleEvent> results = new ArrayList<>();
        Object subscriber = new Object() {
            @EventSubscribe
            public void onResult(BundleEventBus.BundleEvent event) {
                results.add(event);
            }
        };
        BundleEventBus.getInstance().register(subscriber);
        try {
            row(receive, received.getTaskId()).findViewById(R.id.im).performClick();
            // The platform reports the committed session's result to its status receiver.
            pump("the committed install session", () -> InstallSessionShadow.committed != null);
            InstallSessionShadow.committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            Intent install = services.stream().filter(i -> "lfjlsdf".equals(i.getAction())).findFirst().get();
            assertEquals(2, install.getStringArrayListExtra("list").size());
            pump("the install result", () -> !results.isEmpty());
            assertTrue(results.get(0).success);
            assertEquals(received.getTaskId(), results.get(0).taskId);
        } finally {
            BundleEventBus.getInstance().unregister(subscriber);
        }
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes()) b.append(String.format("%02x", c));
        return b.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
