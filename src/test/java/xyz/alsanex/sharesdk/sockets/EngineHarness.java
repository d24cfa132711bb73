package xyz.alsanex.sharesdk.sockets;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.Game.Share.File.Transfer.bean.FileInfo2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.transfer.SizeFormatter;
import app.transfer.TaskExecutor;
import app.transfer.TransferRecordDao;
import xyz.alsanex.sharesdk.task.SubTask;
import xyz.alsanex.sharesdk.task.Task;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskGroupStore;
import xyz.alsanex.sharesdk.task.TaskListener;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.TaskTracker;

/**
 * Both phones in one JVM over 127.0.0.1: the receiver's servers on 45312/35541/35561/55236, the
 * sender's on 35542/35562/55235. Server is driven only through its intent actions; services the
 * engine starts itself (SocketGroupSender's send_group) are handed back to Server as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineHarness {
    protected static final String HOST = "127.0.0.1";
    static final long TIMEOUT_MS = 30000;

    protected Application app;
    protected Recorder events;
    protected final List<String> forwarded = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUpEngine() {
        app = RuntimeEnvironment.getApplication();
        TaskTracker.getInstance().clearAll();
        TaskRegistry.getInstance().clearAll();
        TaskGroupStore.clear();
        events = new Recorder();
        TaskEventDispatcher.addListener(events);
    }

    @After
    public void tearDownEngine() {
        start(action("shutdown_all_sockets"));
        drainSenders();
        TaskEventDispatcher.removeListener(events);
    }

    protected Intent action(String action) {
        return new Intent(app, Server.class).setAction(action);
    }

    protected void start(Intent intent) {
        Robolectric.buildService(Server.class, intent).create().startCommand(0, 0);
    }

    /** What WaitingActivity.startServers does on the waiting (receiving) side. */
    protected void openReceiver() {
        start(action("open_accept_server"));
        start(action("ap_server_new").putExtra("send_port", 35541).putExtra("msg_port", 35561));
        start(action("open_cmd_server").putExtra("port", 55236));
        awaitPorts(45312, 35541, 35561, 55236);
    }

    /** SendActivity.sendListHeader: the list goes to the waiting side's 35561, files follow on 35541. */
    protected void sendListHeader(String groupId) {
        start(action("send_list_header").putExtra("groupId", groupId).putExtra("port", 35561).putExtra("host", HOST));
    }

    protected void awaitPorts(final int... ports) {
        await("ports open", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (int port : ports) {
                    try (Socket probe = new Socket()) {
                        probe.connect(new InetSocketAddress(HOST, port), 500);
                    } catch (IOException e) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Runs the main looper and routes started services until the condition holds, or fails. */
    protected void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (Server.class.getName().equals(next.getComponent().getClassName())) {
                    forwarded.add(next.getAction());
                    start(next);
                }
            }
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** FileSenders run one at a time on TaskExecutor: once a later job runs, all earlier ones ended. */
    protected void drainSenders() {
        final CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.execute(latch::countDown);
        await("senders to finish", () -> latch.getCount() == 0);
    }

    /** A sender-side group as SendActivity.createTransferGroup builds it. */
    String group(Task... tasks) {
        TaskGroup group = new TaskGroup(new ArrayList<Task>());
        group.setState(1);
        group.setGroupId("group_" + UUID.randomUUID());
        for (Task task : tasks) {
            task.setGroupId(group.getGroupId());
            group.addTask(task);
        }
        TaskTracker.getInstance().addGroup(group);
        TaskGroupStore.addGroup(group);
        return group.getGroupId();
    }

    protected Task fileTask(File file) {
        Task task = new Task(UUID.randomUUID().toString(), file.getAbsolutePath());
        task.setHost(HOST);
        task.setMimeType(file.getAbsolutePath());
        task.setTotalSize(file.length());
        task.setFileName(file.getName());
        task.setType(1);
        return task;
    }

    protected Task folderTask(File dir, List<String> subList) {
        Task task = new Task(UUID.randomUUID().toString(), dir.getAbsolutePath());
        task.setHost(HOST);
        task.setMimeType(dir.getAbsolutePath());
        task.setTransferType(1);
        task.setSubList(subList);
        ArrayList<SubTask> subTasks = new ArrayList<>();
        for (String str : subList) {
            File f = new File(str);
            SubTask subTask = new SubTask(str, UUID.randomUUID().toString(), f.length(), 0L, f.isDirectory() ? 1 : 0);
            subTask.setFileName(str);
            subTasks.add(subTask);
        }
        task.setSubTasks(subTasks);
        task.setTotalSize(SizeFormatter.getFolderSize(dir));
        task.setFileName(dir.getName());
        task.setType(1);
        return task;
    }

    protected Task received(String groupId, Task sent) {
        TaskGroup group = TaskRegistry.getInstance().findGroup(groupId);
        return group == null ? null : group.findTask(sent.getTaskId());
    }

    protected static File randomFile(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    protected static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    protected File sourceDir() {
        File dir = new File(app.getCacheDir(), "outbox");
        dir.mkdirs();
        return dir;
    }

    /** Records every TaskEventDispatcher event on the main thread, and writes history rows on stop as the activities do. */
    static class Recorder implements TaskListener {
        final List<Task> started = new ArrayList<>(), stopped = new ArrayList<>(), errors = new ArrayList<>(),
                waiting = new ArrayList<>(), resumed = new ArrayList<>(), progress = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        final List<TaskGroup> groupsChanged = new ArrayList<>();

        @Override public void onProgress(long downloaded, Task task, String groupId) { progress.add(task); }
        @Override public void onGroupChanged(TaskGroup group) { groupsChanged.add(group); }
        @Override public void onTaskError(Task task, String text) { errors.add(task); }
        @Override public void onTaskAdded(Task task) { }
        @Override public void onTaskStart(Task task) { started.add(task); }
        @Override public void onTaskStop(Task task) {
            stopped.add(task);
            new TransferRecordDao().insert(FileInfo2.fromTask(task));
        }
        @Override public void onTaskWaiting(Task task) { waiting.add(task); }
        @Override public void onTaskFinished(Task task) { resumed.add(task); }
        @Override public void onMessage(String text) { messages.add(text); }
    }
}
