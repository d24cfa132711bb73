package xyz.alsanex.sharesdk.sockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.bean.FileInfo2;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.transfer.PrefsHelper;
import app.transfer.SizeFormatter;
import app.transfer.StoragePaths;
import app.transfer.TaskDao;
import app.transfer.TransferRecordDao;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;

/** The engine's jobs (icons: IconRequestHandlerTest), each through Server's intent actions. */
public class EngineJobsTest extends EngineHarness {

    @Test
    public void handshakeExchangesUserInfoAndOpensSenderServers() {
        final List<String> infos = Collections.synchronizedList(new ArrayList<String>());
        final AtomicInteger connected = new AtomicInteger();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        BroadcastReceiver onInfo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                infos.add(String.valueOf(intent.getParcelableExtra("info")));
            }
        };
        BroadcastReceiver onConnected = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.incrementAndGet();
            }
        };
        lbm.registerReceiver(onInfo, new IntentFilter("get_user_info"));
        lbm.registerReceiver(onConnected, new IntentFilter("connect_success"));
        try {
            openReceiver();
            // The connecting side builds its info when it starts (WifiBluetoothConnector); the
            // waiting side builds its reply on accept: one prefs store, so set each in turn.
            PrefsHelper.putString("user_name", "Sender");
            PrefsHelper.putInt("profile", 3);
            String payload = UserInfo.buildInfoJson(HOST, 0);
            PrefsHelper.putString("user_name", "Receiver");
            PrefsHelper.putInt("profile", 5);

            start(action("connect_accept_server").putExtra("userInfo", payload).putExtra("host", HOST));
            await("both sides' user info and connect_success", () -> infos.size() == 2 && connected.get() == 2);
            awaitPorts(35542, 35562, 55235);

            String all = infos.toString();
            assertTrue(all, all.contains("userName='Sender'") && all.contains("userAvatar=3"));
            assertTrue(all, all.contains("userName='Receiver'") && all.contains("userAvatar=5"));
            assertEquals(HOST, PrefsHelper.getString("myIp", ""));
        } finally {
            lbm.unregisterReceiver(onInfo);
            lbm.unregisterReceiver(onConnected);
        }
    }

    @Test
    public void sendGroupDeliversFileAndFolderWithEventsAndRecords() throws IOException {
        File movie = randomFile(new File(sourceDir(), "clip.mp4"), 4 << 20);
        File album = new File(sourceDir(), "album");
        File a = randomFile(new File(album, "a.txt"), 10000);
        File b = randomFile(new File(album, "sub/b.jpg"), 70000);
        File empty = randomFile(new File(album, "empty.txt"), 0);
        assertTrue(new File(album, "none").mkdirs());
        final Task file = fileTask(movie);
        final Task folder = folderTask(album, SizeFormatter.listChildPaths(album.getAbsolutePath()));
        final String groupId = group(file, folder);
        openReceiver();
        // A listener that leaves on its first stop event does not break the dispatch to the others.
        TaskEventDispatcher.addListener(new Recorder() {
            @Override public void onTaskStop(Task task) { TaskEventDispatcher.removeListener(this); }
        });

        sendListHeader(groupId);
        await("both sides done", () -> file.getState() == 2 && folder.getState() == 2
                && received(groupId, file) != null && received(groupId, file).getState() == 2
                && received(groupId, folder).getState() == 2 && events.stopped.size() == 4);

        Task inFile = received(groupId, file), inFolder = received(groupId, folder);
        assertEquals(Collections.singletonList(groupId), events.messages);
        assertEquals(new File(StoragePaths.getVideoDir(), "clip.mp4").getAbsolutePath(), inFile.getPath());
        assertArrayEquals(bytes(movie), bytes(new File(inFile.getPath())));
        File out = new File(StoragePaths.getFilesDir(), "album");
        assertEquals(out.getAbsolutePath(), inFolder.getPath());
        assertArrayEquals(bytes(a), bytes(new File(out, "a.txt")));
        assertArrayEquals(bytes(b), bytes(new File(out, "sub/b.jpg")));
        assertEquals(0, new File(out, "empty.txt").length());
        assertTrue(new File(out, "none").isDirectory());
        assertTrue(events.started.containsAll(List.of(file, folder, inFile, inFolder)));
        assertTrue(events.stopped.containsAll(List.of(file, folder, inFile, inFolder)));
        assertTrue(events.errors.isEmpty());

        List<FileInfo2> records = new TransferRecordDao().queryAll();
        assertEquals(4, records.size());
        for (FileInfo2 r : records) {
            assertEquals(2, r.state);
            assertEquals(r.name.equals("album") ? folder.getTotalSize() : movie.length(), r.size);
            assertEquals(r.size, r.transferred);
        }
        assertEquals(2, records.stream().filter(r -> r.type == 2).count());
    }

    @Test
    public void interruptedFileResumesFromSavedOffset() throws IOException {
        File doc = randomFile(new File(sourceDir(), "report.pdf"), 600000);
        byte[] whole = bytes(doc);
        Task first = fileTask(doc);
        String firstGroup = group(first);
        openReceiver();
        // The connection ends after the first 250000 bytes: the sender's file is cut there.
        try (RandomAccessFile raf = new RandomAccessFile(doc, "rw")) {
            raf.setLength(250000);
        }
        sendListHeader(firstGroup);
        final Task partial = awaitReceived(firstGroup, first);
        await("receiver to give up", () -> events.waiting.contains(partial));
        assertEquals(250000, new TaskDao().queryTask(doc.getAbsolutePath()).getDownloaded());

        try (RandomAccessFile raf = new RandomAccessFile(doc, "rw")) {
            raf.write(whole);
        }
        final Task again = fileTask(doc);
        final String secondGroup = group(again);
        sendListHeader(secondGroup);
        await("resumed transfer done", () -> again.getState() == 2
                && received(secondGroup, again) != null && received(secondGroup, again).getState() == 2);

        Task done = received(secondGroup, again);
        assertEquals(partial.getPath(), done.getPath());
        assertArrayEquals(whole, bytes(new File(done.getPath())));
        assertTrue(events.resumed.contains(again) && events.resumed.contains(done));
        assertNull(new TaskDao().queryTask(doc.getAbsolutePath()));
    }

    @Test
    public void commandReachesPeerCallbacks() {
        final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        CommandCallback callback = commands::add;
        CommandDispatcher.registerCallback(callback);
        try {
            openReceiver();
            start(action("connect_cmd_server").putExtra("host", HOST).putExtra("port", 55236).putExtra("cmd", "cancel:task-7"));
            await("command delivered", () -> !commands.isEmpty());
            assertEquals(Collections.singletonList("cancel:task-7"), commands);
        } finally {
            CommandDispatcher.unregisterCallback(callback);
        }
        assertFalse(commands.isEmpty());
    }

    Task awaitReceived(final String groupId, final Task sent) {
        await("receiver to learn the group", () -> received(groupId, sent) != null);
        return received(groupId, sent);
    }
}
