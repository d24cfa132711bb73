package com.Game.Share.File.Transfer.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ReceiveActivity;
import com.Game.Share.File.Transfer.WaitingActivity;
import com.Game.Share.File.Transfer.fragment.ConnectionDialogFragment;
import com.Game.Share.File.Transfer.fragment.QrWaitingFragment;
import com.Game.Share.File.Transfer.server.UdpResponder;
import com.Game.Share.File.Transfer.view.StorageFullPanel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramSocket;
import java.util.List;

import app.transfer.PathRegistry;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskRegistry;

/** The rules, branches and error paths the receiving jobs rest on. */
public class ReceiveRulesTest extends ReceiveHarness {

    /** No hotspot within 15 s: the waiting screen says so; retry asks for the hotspot again. */
    @Test
    public void hotspotLateShowsFailureAndRetryReopens() {
        WaitingActivity waiting = openWaiting();
        pump("the hotspot request", () -> HotspotShadow.callback != null);
        View screen = ((QrWaitingFragment) waiting.getSupportFragmentManager().findFragmentByTag("wait_frag")).getView();
        idle(14000);
        assertFalse(screen.findViewById(R.id.kj).isShown());
        idle(1100);
        assertTrue(screen.findViewById(R.id.kj).isShown());
        assertFalse(screen.findViewById(R.id.jn).isShown());
        assertEquals(waiting.getString(R.string.dg), waiting.getSupportActionBar().getTitle().toString());

        HotspotShadow.callback = null;
        screen.findViewById(R.id.kg).performClick();
        pump("the hotspot asked again", () -> HotspotShadow.callback != null);
        assertTrue(screen.findViewById(R.id.cy).isShown());
        HotspotShadow.reportStarted(AP_SSID, AP_KEY);
        pump("the connected panel", () -> screen.findViewById(R.id.jn).isShown());
    }

    /**
     * A file larger than the free space: the receiver refuses it, shows the no-space dialog, and
     * freeing up cancels it at the sender ("cancel:all", "cancel:_mem_<id>") and opens StorageFullPanel.
     */
    @Test
    public void lowStorageShowsPanelAndCancelsAtSender() throws Exception {
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        List<String> atSender = peerCommands();
        Task huge = fileTask(randomFile(new File(sourceDir(), "movie.mkv"), 4096));
        huge.setTotalSize(1L << 52);
        sendListHeader(senderGroup(huge));
        final Dialog[] noSpace = new Dialog[1];
        pump("the no-space dialog", () -> (noSpace[0] = find(R.id.kw)) != null);
        noSpace[0].findViewById(R.id.kw).performClick();
        pump("the cancel at the sender", () -> atSender.contains("cancel:all") && atSender.contains("cancel:_mem_" + huge.getTaskId()));
        StorageFullPanel panel = ReflectionHelpers.getField(receive, "transferSheet");
        assertTrue(panel.isShowing());
        assertEquals(huge.getTaskId(), panel.getTask().getTaskId());
        assertFalse(noSpace[0].isShowing());
    }

    /**
     * Commands both ways: a row's cancel reaches the sender; the sender's "e_cancel:<id>" ends a
     * task at -3, a plain "cancel:<id>" at -1, and the sender's exit is answered "exit_ok:server"
     * with the disconnected state and the QR sheet.
     */
    @Test
    public void commandsReachTheOtherSide() throws Exception {
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        List<String> atSender = peerCommands();
        Task one = fileTask(randomFile(new File(sourceDir(), "one.txt"), 1000));
        Task two = fileTask(randomFile(new File(sourceDir(), "two.txt"), 2000));
        Task three = fileTask(randomFile(new File(sourceDir(), "three.txt"), 3000));
        String groupId = senderGroup(one, two, three);
        sendListHeader(groupId);
        pump("the files", () -> incoming().size() == 3);
        TaskGroup in = TaskRegistry.getInstance().findGroup(groupId);
        // The storage panel's retry with no task, as StorageFullPanel sends it, is ignored.
        senderSays("_mem_ok:retry:");

        row(receive, one.getTaskId()).findViewById(R.id.bx).performClick();
        pump("the row's cancel at the sender", () -> atSender.contains("cancel:" + one.getTaskId()));

        senderSays("e_cancel:" + two.getTaskId());
        senderSays("cancel:" + three.getTaskId());
        pump("both cancels", () -> in.findTask(two.getTaskId()).getState() == -3 && in.findTask(three.getTaskId()).getState() == -1);

        senderSays("exit:" + HOST);
        pump("the exit answer", () -> atSender.contains("exit_ok:server") && sheet(receive) != null);
        assertTrue(receive.hotspotMode);
        assertEquals(receive.getString(R.string.c7), ((TextView) receive.findViewById(R.id.m1)).getText().toString());
        assertTrue(sheet(receive).isDialogShowing());
    }

    /** The sender stops answering link probes: disconnected state and the QR sheet; it joins again and the sheet goes. */
    @Test
    public void senderDropOutShowsQrSheetUntilItRejoins() throws Exception {
        // A link responder stopped before its thread binds leaves the port free.
        UdpResponder early = new UdpResponder();
        early.start2();
        early.stop();
        Thread.sleep(300);
        new DatagramSocket(45639).close();
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        idle();
        assertFalse(receive.hotspotMode);
        senderLink.stop();
        pump("the drop noticed", () -> sheet(receive) != null && sheet(receive).isDialogShowing());
        assertTrue(receive.hotspotMode);
        Fragment qr = sheet(receive).getChildFragmentManager().findFragmentByTag("frag_qr");
        assertTrue(qr != null && qr.isAdded());

        start(action("connect_accept_server").putExtra("userInfo", xyz.alsanex.sharesdk.sockets.UserInfo.buildInfoJson(HOST, 0)).putExtra("host", HOST));
        pump("the rejoin", () -> !receive.hotspotMode);
        assertTrue(sheet(receive) == null || !sheet(receive).isDialogShowing());
    }

    /** A received APK whose install fails is marked unusable: its row shows so and the path is registered. */
    @Test
    public void failedInstallMarksAppUnusable() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        openWaiting();
        hotspotUp();
        ReceiveActivity receive = senderConnects();
        Task apk = fileTask(randomFile(new File(sourceDir(), "game.apk"), 50000));
        String groupId = senderGroup(apk);
        sendListHeader(groupId);
        pump("the APK", () -> incoming().size() == 1);
        Task in = TaskRegistry.getInstance().findGroup(groupId).findTask(apk.getTaskId());
        row(receive, in.getTaskId()).findViewById(R.id.im).performClick();
        pump("the committed install session", () -> InstallSessionShadow.committed != null);
        InstallSessionShadow.committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
        pump("the failure shown", () -> !in.isEnabled());
        assertTrue(PathRegistry.contains(in.getPath()));
        assertTrue(row(receive, in.getTaskId()).findViewById(R.id.fl).isShown());
    }

    static ConnectionDialogFragment sheet(ReceiveActivity receive) {
        for (Fragment f : receive.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConnectionDialogFragment) return (ConnectionDialogFragment) f;
        }
        return null;
    }

    static Dialog find(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

}
