package xyz.alsanex.sharesdk.sockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import app.transfer.StoragePaths;
import app.transfer.TaskDao;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.TaskTracker;

/** The rules the jobs rest on: what the receiver answers to a group, task or path it must not take. */
public class EngineRulesTest extends EngineHarness {

    @Test
    public void progressIsReportedOnBothSidesWhileATransferOutlastsTheThrottle() throws Exception {
        File movie = randomFile(new File(sourceDir(), "long.mp4"), 24 << 20);
        final Task task = fileTask(movie);
        final String groupId = group(task);
        // The receiver's data server sits behind a relay on 35541 that passes 512 KB every 10 ms, so
        // the file outlasts the socket buffers and the 100 ms between progress events on both sides.
        start(action("ap_server_new").putExtra("send_port", 35641).putExtra("msg_port", 35561));
        awaitPorts(35641, 35561);
        try (final ServerSocket relay = new ServerSocket(35541)) {
            new Thread(() -> {
                try (Socket in = relay.accept(); Socket out = new Socket(HOST, 35641)) {
                    Thread back = new Thread(() -> pump(out, in, 0));
                    back.start();
                    pump(in, out, 10);
                    back.join(10000);
                } catch (IOException | InterruptedException ignored) {
                }
            }).start();
            sendListHeader(groupId);
            await("slow send done", () -> task.getState() == 2 && received(groupId, task) != null
                    && received(groupId, task).getState() == 2);
        }
        assertArrayEquals(bytes(movie), bytes(new File(received(groupId, task).getPath())));
        assertTrue(events.progress.contains(task) && events.progress.contains(received(groupId, task)));
    }

    private static void pump(Socket from, Socket to, long pauseMs) {
        byte[] buffer = new byte[512 << 10];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; Thread.sleep(pauseMs)) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    @Test
    public void knownGroupIsAnsweredWithProgressAndDoneTasksAreNotSentAgain() throws IOException {
        File song = randomFile(new File(sourceDir(), "song.mp3"), 30000);
        final Task task = fileTask(song);
        final String groupId = group(task);
        openReceiver();
        sendListHeader(groupId);
        await("first send done", () -> task.getState() == 2 && received(groupId, task) != null
                && received(groupId, task).getState() == 2);

        sendListHeader(groupId);
        await("resend answered and its send_group run", () -> events.groupsChanged.size() == 1
                && Collections.frequency(forwarded, "send_group") == 2);
        drainSenders();

        assertEquals(groupId, events.groupsChanged.get(0).getGroupId());
        assertEquals(Collections.singletonList(groupId), events.messages);
        assertEquals(Arrays.asList("song.mp3"), Arrays.asList(new File(StoragePaths.getAudioDir()).list()));
        assertEquals(song.length(), task.getDownloaded());
        assertEquals(2, events.stopped.size());
    }

    @Test
    public void dataForATaskTheReceiverWasNotToldOfIsClosedWithoutReply() throws IOException {
        final Task known = fileTask(randomFile(new File(sourceDir(), "known.png"), 20000));
        final String groupId = group(known);
        openReceiver();
        sendListHeader(groupId);
        await("known task done", () -> received(groupId, known) != null && received(groupId, known).getState() == 2);

        Task unknown = fileTask(randomFile(new File(sourceDir(), "unknown.png"), 20000));
        unknown.setGroupId(groupId);
        TaskTracker.getInstance().findGroup(groupId).addTask(unknown);
        start(action("send_single_task").putExtra("task_id", unknown.getTaskId()).putExtra("group_id", groupId)
                .putExtra("port", 35541).putExtra("host", HOST));
        drainSenders();

        assertEquals(0, unknown.getState());
        assertFalse(events.started.contains(unknown) || events.errors.contains(unknown));
        assertEquals(Arrays.asList("known.png"), Arrays.asList(new File(StoragePaths.getImageDir()).list()));
    }

    @Test
    public void subPathLeavingTheFolderIsRefused() throws IOException {
        File dir = new File(sourceDir(), "pack");
        File inside = randomFile(new File(dir, "ok.txt"), 5000);
        File outside = randomFile(new File(sourceDir(), "secret.txt"), 5000);
        String escape = dir.getAbsolutePath() + "/../secret.txt";
        final Task folder = folderTask(dir, Arrays.asList(inside.getAbsolutePath(), escape));
        final String groupId = group(folder);
        openReceiver();
        sendListHeader(groupId);
        await("receiver refuses the folder", () -> received(groupId, folder) != null
                && events.errors.contains(received(groupId, folder)));
        drainSenders();

        Task in = received(groupId, folder);
        assertEquals(-2, in.getState());
        assertArrayEquals(bytes(inside), bytes(new File(in.getPath(), "ok.txt")));
        assertFalse(new File(new File(in.getPath()).getParentFile(), "secret.txt").exists());
        assertTrue(outside.exists());

        // A started folder whose sub-file list cannot be read ends failed and saved, not running.
        final Task unread = new Task();
        unread.setTaskId(UUID.randomUUID().toString());
        unread.setGroupId(groupId);
        unread.setTransferType(1);
        unread.setTotalSize(5000);
        unread.setFileName("unread");
        unread.setMimeType(new File(sourceDir(), "unread").getAbsolutePath());
        TaskRegistry.getInstance().findGroup(groupId).addTask(unread);
        try (Socket sender = new Socket(HOST, 35541)) {
            sender.getOutputStream().write(("{\"groupId\":\"" + groupId + "\",\"id\":\"" + unread.getTaskId() + "\"}_end_").getBytes());
            sender.getInputStream().read(new byte[64]);
            sender.getOutputStream().write("{}_end_".getBytes());
            await("the unread folder to fail", () -> events.errors.contains(unread));
        }
        assertEquals(-2, unread.getState());
        assertTrue(events.started.contains(unread));
        assertNotNull(new TaskDao().queryTask(unread.getMimeType()));
    }
}
