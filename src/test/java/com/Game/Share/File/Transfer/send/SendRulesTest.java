package com.Game.Share.File.Transfer.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.ScanActivityNew;
import com.Game.Share.File.Transfer.SendActivity;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.fragment.DeviceConnectFragment;
import com.Game.Share.File.Transfer.view.TransferProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.transfer.DeviceNameParser;
import app.transfer.PrefsHelper;
import app.transfer.ScanActivityChooser;
import app.transfer.StoragePaths;
import app.transfer.TaskManager;
import xyz.alsanex.sharesdk.sockets.BluetoothPayloadHolder;
import xyz.alsanex.sharesdk.sockets.BluetoothServerHolder;
import xyz.alsanex.sharesdk.sockets.CommandCallback;
import xyz.alsanex.sharesdk.sockets.CommandDispatcher;
import xyz.alsanex.sharesdk.task.Task;

/** The rules and branches the sending jobs rest on: password hand-off, commands both ways, timeouts. */
public class SendRulesTest extends SendHarness {
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    final CommandCallback recorder = commands::add;

    @After
    public void dropRecorder() {
        CommandDispatcher.unregisterCallback(recorder);
        BluetoothServerHolder.closeServerSocket();
        BluetoothPayloadHolder.getInstance().setPayload(null);
    }

    @Test
    public void receiverNeedingAPasswordGoesToManualEntryThenGetsItOverBluetooth() throws IOException {
        scanResults(RECEIVER_SSID, "[WPA2-PSK-CCMP][ESS]");
        ScanActivity scan = launch(ScanActivity.class, new Intent(app, ScanActivity.class)).get();
        final ViewGroup radar = scan.findViewById(R.id.l4);
        await("the receiver listed", () -> radar.getChildCount() == 1);
        radar.getChildAt(0).performClick();
        idle();
        Fragment page = scan.getSupportFragmentManager().findFragmentById(R.id.ex);
        assertTrue("manual entry, no Bluetooth name matched yet", page instanceof DeviceConnectFragment);

        // The receiver hands its network's password to its Bluetooth server (QrWaitingFragment,
        // WaitingActivity) and names its adapter after its SSID.
        BluetoothPayloadHolder.getInstance().setToken(RECEIVER_SSID);
        BluetoothPayloadHolder.getInstance().setPayload("secret-pass");
        start(action("bluetooth_server"));
        await("the receiver's RFCOMM server", () -> BluetoothServerHolder.getServerSocket() != null);
        BluetoothDevice receiver = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(receiver).setName(DeviceNameParser.buildBluetoothName(RECEIVER_SSID, RECEIVER, 5));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, receiver));
        await("the sender's RFCOMM client", () -> !BtDeviceShadow.clientSockets.isEmpty());

        // The radio link: what the receiver's server writes reaches the sender's client socket.
        BluetoothSocket served = shadowOf(BluetoothServerHolder.getServerSocket()).deviceConnected(receiver);
        final PipedInputStream sent = shadowOf(served).getOutputStreamSink();
        await("the receiver's answer", () -> available(sent) > 0);
        byte[] answer = new byte[available(sent)];
        assertEquals(answer.length, sent.read(answer));
        shadowOf(BtDeviceShadow.clientSockets.get(0)).getInputStreamFeeder().write(answer);
        await("the join with the password from Bluetooth", () -> joinedWith(RECEIVER_SSID, "secret-pass"));
        assertTrue(scan.getSupportFragmentManager().findFragmentByTag("_connect") != null);
    }

    @Test
    public void cancelOneAndCancelAllGoToTheReceiver() throws IOException {
        CommandDispatcher.registerCallback(recorder);
        // The receiver takes commands; its list server stays shut, so the picks wait (state 0).
        start(action("open_cmd_server").putExtra("port", 55236));
        awaitPorts(55236);
        lease();
        FileItem first = new FileItem(), second = new FileItem();
        first.file = randomFile(new File(sourceDir(), "one.txt"), 1000);
        second.file = randomFile(new File(sourceDir(), "two.txt"), 2000);
        TaskManager.getInstance().add(first);
        TaskManager.getInstance().add(second);
        SendActivity send = launch(SendActivity.class, new Intent(app, SendActivity.class)).get();
        final List<Task> tasks = sentTasks();

        // (One JVM: the sender's CommandDispatcher also hears what reaches the receiver, so states
        // are read right after each action.)
        rowCancel(send, tasks.get(0)).performClick();
        assertEquals(-1, tasks.get(0).getState());
        await("cancel one", () -> commands.contains("cancel:" + tasks.get(0).getTaskId()));

        // What the no-space dialog and the storage panel call.
        send.cancelTask(tasks.get(1));
        assertEquals(-2, tasks.get(1).getState());
        await("cancel all", () -> commands.contains("cancel:all") && commands.contains("cancel:_mem_" + tasks.get(1).getTaskId()));
    }

    @Test
    public void receiverLowStorageAndItsCommandsShowOnTheSender() throws IOException {
        openReceiver();
        lease();
        FileItem backup = new FileItem(), note = new FileItem();
        backup.file = new File(sourceDir(), "backup.iso");
        try (RandomAccessFile sparse = new RandomAccessFile(backup.file, "rw")) {
            sparse.setLength(new File(StoragePaths.getStorageDir()).getUsableSpace() + (1L << 30));
        }
        note.file = randomFile(new File(sourceDir(), "note.txt"), 3000);
        TaskManager.getInstance().add(backup);
        TaskManager.getInstance().add(note);
        SendActivity send = launch(SendActivity.class, new Intent(app, SendActivity.class)).get();
        final Task noteTask = sentTasks().get(1);
        final String lowStorage = send.getString(R.string.gz);
        await("the receiver's low storage asked about on the sender", () -> showing(lowStorage));

        CommandDispatcher.registerCallback(recorder);
        start(action("open_cmd_server").putExtra("port", 55235));
        awaitPorts(55235);
        // The storage panel's retry with no task is ignored.
        start(action("connect_cmd_server").putExtra("host", HOST).putExtra("port", 55235).putExtra("cmd", "_mem_ok:retry:"));
        start(action("connect_cmd_server").putExtra("host", HOST).putExtra("port", 55235).putExtra("cmd", "e_cancel:" + noteTask.getTaskId()));
        await("the receiver's cancel " + commands + " " + noteTask.getState(), () -> noteTask.getState() == -3);
        start(action("connect_cmd_server").putExtra("host", HOST).putExtra("port", 55235).putExtra("cmd", "exit:" + HOST));
        await("the reconnect sheet", () -> ShadowDialog.getLatestDialog() instanceof TransferProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        await("exit acknowledged", () -> new ArrayList<>(commands).stream().anyMatch(c -> c.startsWith("exit_ok:")));
    }

    static boolean showing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (text != null && message.contentEquals(text.getText())) return true;
        }
        return false;
    }

    @Test
    public void exitAsksFirstThenCancelsWaitingPicksOnTheReceiver() throws IOException {
        CommandDispatcher.registerCallback(recorder);
        start(action("open_cmd_server").putExtra("port", 55236));
        awaitPorts(55236);
        lease();
        FileItem clip = new FileItem();
        clip.file = randomFile(new File(sourceDir(), "clip.mp4"), 5000);
        TaskManager.getInstance().add(clip);
        SendActivity send = launch(SendActivity.class, new Intent(app, SendActivity.class).putExtra("entry", true)).get();
        Task task = sentTasks().get(0);

        send.onBackPressed();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("stays on no", !send.isFinishing() && commands.isEmpty());

        send.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await("e_cancel and exit", () -> commands.contains("e_cancel:" + task.getTaskId())
                && new ArrayList<>(commands).stream().anyMatch(c -> c.startsWith("exit:")));
        assertEquals(-3, task.getState());
        assertTrue(send.isFinishing());
    }

    @Test
    public void newScanScreenReadsATwoPartCodeInlineAndJoinsWithItsPassword() {
        PrefsHelper.putBoolean("scan_page_ui", true);
        Activity scan = launch(ScanActivityChooser.getActivityClass(), new Intent()).get();
        assertTrue(scan instanceof ScanActivityNew);
        SurfaceView preview = scan.findViewById(R.id.nk);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        final byte[] code = frame(RECEIVER_SSID + ":p4ss-word");
        await("the join with the code's password", () -> {
            shadowOf(CameraShadow.opened).invokePreviewCallback(code);
            return joinedWith(RECEIVER_SSID, "p4ss-word");
        });
        idle();
        Fragment connecting = ((ScanActivityNew) scan).getSupportFragmentManager().findFragmentByTag("_connect");
        assertEquals("name read from the SSID", RECEIVER, connecting.getArguments().getString("name"));
    }

    @Test
    public void connectTimeoutShowsRetryPageWithGuide() {
        scanResults(RECEIVER_SSID, "[ESS]");
        ScanActivity scan = launch(ScanActivity.class, new Intent(app, ScanActivity.class)).get();
        final ViewGroup radar = scan.findViewById(R.id.l4);
        await("the receiver listed", () -> radar.getChildCount() == 1);
        radar.getChildAt(0).performClick();
        idle();
        assertTrue(scan.getSupportFragmentManager().findFragmentByTag("_connect") != null);
        idle(30000);
        assertTrue("retry page after the connect timeout", shown(scan, R.id.kg));
    }

    static View rowCancel(SendActivity send, Task task) {
        RecyclerView rows = send.findViewById(R.id.kb);
        int[] index = new int[1];
        send.findTask(task.getTaskId(), index);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows.findViewHolderForAdapterPosition(index[0]).itemView.findViewById(R.id.bx);
    }

    static int available(PipedInputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }
}
