/*
 * Receives one transfer from a sender over a SocketChannel and writes it to local storage,
 * resuming from saved progress where the sender and the local records allow it. run drives a
 * text-marker protocol: a JSON header ending in "_end_" names a Task already held in TaskRegistry,
 * and the receiver answers with a header token. It then either streams one file's bytes until the
 * sender closes, or reads a JSON list of sub-items, answers it, and takes each file's bytes in
 * turn, acknowledging each one with "sub_item_ok_". Progress and outcomes go to
 * TaskEventDispatcher, and interrupted tasks are saved through TaskDao and SubTaskDao for a later
 * resume; finishTask deletes those rows. One 8192-byte buffer is shared by all reads and writes,
 * so it is cleared or flipped before each new use.
 */
package xyz.alsanex.sharesdk.sockets;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.SizeFormatter;
import app.transfer.StreamUtils;
import app.transfer.LogUtils;
import app.transfer.StoragePathUtil;
import app.transfer.StoragePaths;
import app.transfer.SubTaskDao;
import app.transfer.TaskDao;
import app.transfer.UserInfoHolder;

import xyz.alsanex.sharesdk.App2;
import xyz.alsanex.sharesdk.task.FileEntry;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;
import xyz.alsanex.sharesdk.task.SubTask;
import xyz.alsanex.sharesdk.task.Task;

public class SocketFileTransfer extends SocketWorker {

    private SocketChannel channel;
    /**
     * Holds the per-task session entries: bindTask adds this worker under the task id, and
     * setTaskActive passes the id and flag to removeSession.
     */
    private ChannelServer registry;
    /**
     * When set, the failure paths in run skip the state -2 change and the error event, so a
     * cancellation set from outside does not surface as an error.
     */
    private boolean cancelled;
    /**
     * The one buffer for both directions; its 8192-byte capacity also sets the chunk size used
     * when the resume JSON is sent back.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(8192);

    /**
     * Result of parseSubTaskGroup: the sender's parent path, a name, and one SubTask per listed
     * file or directory, in the sender's order.
     */
    static class SubTaskGroup {
        public String parent;
        public String   name;
        public List<SubTask> subTasks;
    }

    public SocketFileTransfer(SocketChannel socketChannel, ChannelServer registry) {
        this.channel = socketChannel;
        this.registry = registry;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setTaskActive(Task task, boolean active) {
        if (task == null) return;
        registry.removeSession(task.getTaskId(), active);
    }

    public void bindTask(Task task) {
        if (task == null) return;
        registry.addSession(task.getTaskId(), this);
    }


    /**
     * Runs the whole receive on the worker thread; every exit either returns early after closing
     * or replying, or ends in finishTask or in one of three catch blocks.
     */
    @Override
    public void run() {
        // Set once the start event has been sent, so the outer catch knows whether there is a task
        // to save and report.
        Task started = null;
        try {
            StringBuffer receivedText = new StringBuffer();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            this.buffer.clear();
            int count;
            // 接收 JSON 数据
            while (true) {
                count = channel.read(this.buffer);
                if (count == 0) {
                    continue;
                }
                if (count == -1) {
                    break;
                }
                this.buffer.flip();
                // The raw bytes are kept apart from the decoded text, and the JSON is taken from
                // them; the text copy only serves the marker check.
                received.write(this.buffer.array(), 0, count);
                receivedText.append(new String(this.buffer.array(), 0, count));
                if (receivedText.toString().endsWith("_end_")) {
                    break;
                }
            }
            // The sender closed before the marker, so no task can be identified; the channel is
            // closed with no reply.
            if (!receivedText.toString().endsWith("_end_")) {
                // 数据没有接收完整
                close();
                return;
            }
            String json = received.toString();
            // Strips the 5-character "_end_" marker, e.g. a 45-byte message leaves 40 bytes of
            // JSON.
            json = json.substring(0, json.length() - 5);
            // 解析 JSON 生成 Task
            final Task task = parseTask(json);
            // No task matches the header's groupId and id in the registry, so the connection is
            // dropped without a reply.
            if (task == null) {
                close();
                return;
            }
            task.setStartTime(System.currentTimeMillis());
            if (task.isFailed()) {
                throw new IOException("Task has been cancelled!");
            }
            setTaskActive(task, true);
            bindTask(task);

            this.buffer.clear();
            Log.i("mfskefep", "task_info: " + Thread.currentThread().getName() + "==========" + task);
            long actualSize = 0;
            TaskDao taskDao = new TaskDao();
            // A saved row keyed by the task's getMimeType value means an earlier attempt was
            // interrupted; its downloaded count lowers the space the rest of the transfer needs.
            Task savedTask = taskDao.queryTask(task.getMimeType());
            if (savedTask ==null) {
                actualSize = task.getTotalSize();
            } else {
                actualSize = task.getTotalSize() - savedTask.getDownloaded();
            }
            // Example: total 100 MB with 60 MB saved needs 40 MB; if that meets or exceeds the
            // free space on the current storage dir, the code tries to switch storage before
            // refusing.
            if (actualSize>= StoragePathUtil.getAvailableSpace(StoragePaths.getStorageDir())) {
                // 内存不足
                if (!StoragePaths.checkAndSwitchStorage(actualSize)) {
                    // Refusal path: the sender gets "header_low_mem_ok_", the app gets an
                    // "action_storage_low" broadcast carrying the task id, and output is shut
                    // down; no start event is sent, so the outer catch has nothing to report.
                    this.buffer.put("header_low_mem_ok_".getBytes());
                    this.buffer.flip();
                    channel.write(this.buffer);
                    LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(
                            new Intent("action_storage_low").putExtra("task_id", task.getTaskId()));
                    channel.socket().shutdownOutput();
                    return;
                }
            }
            Log.i("mfskefep", "result: " + Thread.currentThread().getName() + "==========" + savedTask);
            // Single-file resume with a saved row: the saved path and name are restored first so
            // prepareTargetFile reopens the same file instead of creating a renamed one.
            if (task.getTransferType() == 0 && savedTask != null) {
                task.setPath(savedTask.getPath());
                task.setFileName(savedTask.getFileName());
                final File file = prepareTargetFile(task, false);
                // An empty or missing local file means earlier bytes are gone, so the sender is
                // told to restart from 0 and downloaded follows the local file length.
                if (SizeFormatter.getFolderSize(file.getAbsolutePath()) == 0L) {
                    Log.i("mfskefep", "本地清理了: " + Thread.currentThread().getName() + "==========" + savedTask.getDownloaded());
                    this.buffer.put("0header_resend_ok_".getBytes());
                    this.buffer.flip();
                    channel.write(this.buffer);
                    task.setDownloaded(file.length());
                } else {
                    Log.i("mfskefep", "result current size: " + Thread.currentThread().getName() + "==========" + savedTask.getDownloaded()+"/file current size: "+file.length());
                    // A nonzero in-memory count wins over the saved one; the reply prefixes the
                    // offset the sender should resume from, e.g. "4096header_resend_ok_".
                    task.setDownloaded(task.getDownloaded()==0?savedTask.getDownloaded():task.getDownloaded());
                    this.buffer.put((task.getDownloaded() + "header_resend_ok_").getBytes());
                    this.buffer.flip();
                    channel.write(this.buffer);
                }
                task.setPath(file.getAbsolutePath());
            } else if (task.getTransferType()== 0){
                if (task.getDownloaded() > 0) {
                    this.buffer.put((task.getDownloaded() + "header_resend_ok_").getBytes());
                    this.buffer.flip();
                    channel.write(this.buffer);
                } else {
                    this.buffer.put("header_ok_".getBytes());
                    this.buffer.flip();
                    channel.write(this.buffer);
                }
                // Allows a timestamped name when a same-named file exists and nothing is
                // downloaded, so an existing file is not overwritten.
                final File file = prepareTargetFile(task, true);
                task.setPath(file.getAbsolutePath());
                task.setFileName(file.getName());
                Log.i("mfskefep", "task_new_info: " + Thread.currentThread().getName() + "===="+task);
            } else {
                // Any other transfer type is a sub-item list; it only gets "header_ok_" here, and
                // its resume offsets are agreed later, once the list has arrived.
                this.buffer.put("header_ok_".getBytes());
                this.buffer.flip();
                channel.write(this.buffer);
            }
            this.buffer.clear();

            task.setState(1);
            TaskEventDispatcher.dispatchTaskStart(task);
            started = task;

            // A zero-size task is complete at once and moves from state 1 to state 2; no body is
            // read.
            if (task.getTotalSize() == 0) {
                // 单个任务全部完成
                task.setState(2);
                TaskEventDispatcher.dispatchTaskStop(task);
                return;
            }

            if (task.getTransferType() == 0) {
                // Opened read-write without truncation so that bytes already on disk before the
                // resume offset are kept.
                final RandomAccessFile accessFile = new RandomAccessFile(new File(task.getPath()), "rw");
                if (task.getDownloaded() > 0) {
                    // Resumed writes continue exactly where the sender was told to resume, which
                    // must match the offset in the header reply.
                    accessFile.seek(task.getDownloaded());
                    TaskEventDispatcher.dispatchTaskFinished(task);
                }

                // Counts from the resume offset, so the end-of-stream check compares the whole
                // file against the total size, not just this session's bytes.
                long totalRead = task.getDownloaded();
                try {
                    long ts = System.currentTimeMillis();
                    while (true) {
                        count = channel.read(this.buffer);
                        // The sender closes the connection to end the body: closing at or past the
                        // total size completes the file, while closing earlier marks state -1 and
                        // goes to the catch below.
                        if (count == -1) {
                            if (totalRead >= task.getTotalSize()) {
                                Log.i("mfskefep", "task:" + Thread.currentThread().getName() + "===="+task+ "\n" +
                                        "========totalRead: "+totalRead+"   size: "+task.getTotalSize());
                                accessFile.close();
                                MediaScannerConnection.scanFile(App2.getContext(), new String[]
                                        { task.getPath() }, null, null);
                                break;
                            } else {
                                task.setState(-1);
                                Log.i("mfskefep", "task read cancel:" + Thread.currentThread().getName() + "===="+task+ "\n" +
                                        "========totalRead: "+totalRead+"   size: "+task.getTotalSize());
                                throw new IOException("Task has been cancelled");
                            }
                        } else if (count == 0) {
                            continue;
                        }
                        this.buffer.flip();
                        // The buffer is cleared after every write, so the new bytes always start
                        // at index 0 of the backing array.
                        accessFile.write(this.buffer.array(), 0, count);
                        totalRead += count;
                        task.setDownloaded(task.getDownloaded() + count);
                        // Events are throttled to at most one pair per 100 ms; the count passed is
                        // only the last read, not the bytes since the last event.
                        if ((System.currentTimeMillis() - ts) > 100) {
                            TaskEventDispatcher.dispatchTaskAdded(task);
                            TaskEventDispatcher.dispatchProgress(count, task, task.getGroupId());
                            ts = System.currentTimeMillis();
                        }
                        this.buffer.clear();
                    }
                } catch (IOException e) {
                    Log.i("fjlwejf", "run: 1111111111111111111");
                    e.printStackTrace();
                    try {
                        accessFile.close();
                    } catch (IOException ignored) {
                    }
                    close();
                    // The task row is saved for resume, keyed by getMimeType, and without that key
                    // nothing is stored.
                    if (task.getMimeType() != null) {
                        new TaskDao().saveTask(task);
                    }
                    // A task reported as failed is sent back to waiting, and a still-empty target
                    // file is deleted so a retry does not find a zero-length leftover.
                    if (task.isFailed()) {
                        Log.i("foecosjojfs", "cancel_1111111111111: xxxxxxxxxxxxxxxxxxxxxx: " + "  " + task.getFileName());
                        TaskEventDispatcher.dispatchTaskWaiting(task);
                        File file = task.getPath()!=null?new File(task.getPath()):null;
                        if (file != null && file.exists() && file.length() == 0) {
                            SizeFormatter.deleteFile(new File(task.getPath()));
                        }
                    } else {
                        Log.i("foecosjojfs", "fail_111111111111111: xxxxxxxxxxxxxxxxxxxxxx: " + "  " + task.getFileName());
                        Log.i("mfskefep", "task read fail:" + Thread.currentThread().getName() + "===="+task+ "\n" +
                                "========totalRead: "+totalRead+"   size: "+task.getTotalSize());
                        // Any other I/O failure becomes state -2 with an error event, unless the
                        // worker was marked cancelled.
                        if (!cancelled) {
                            task.setState(-2);
                            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                        }
                    }
                    return;
                }
                // The loop only breaks after the size check passed, so reaching here means the
                // whole file has been received.
                finishTask(task);
                return;
            }

            // 接收子任务列表
            List<Byte> bytes = new ArrayList<>();
            receivedText = new StringBuffer();
            while (true) {
                count = channel.read(this.buffer);
                if (count == 0) {
                    continue;
                }
                if (count == -1) {
                    break;
                }
                this.buffer.flip();
                byte[] array = this.buffer.array();
                for (int i = 0; i < count; i ++) {
                    bytes.add(array[i]);
                }
                receivedText.append(new String(array, 0, count));
                if (receivedText.toString().endsWith("_end_")) {
                    break;
                }
                this.buffer.clear();
            }
            // Ending without "_end_" drops the connection and returns; the task keeps state 1, and
            // no save or event follows.
            if (!receivedText.toString().endsWith("_end_")) {
                // 数据没有接收完整
                close();
                return;
            }
            byte[] array = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i ++) {
                array[i] = bytes.get(i);
            }
            json = new String(array);
            SubTaskGroup subTaskGroup = parseSubTaskGroup(json);
            // A malformed list is raised as an IOException so the outer catch saves and reports
            // the started task.
            if (subTaskGroup == null) {
                throw new IOException("SubTask is null");
            }
            UserInfo userInfo = UserInfoHolder.getInstance().getUserInfo();
            if (userInfo != null) {
                // Merging with saved sub-items happens only when a saved task row exists and the
                // stored user info reports an app version code of at least 9.
                if (userInfo.getAppVersionCode() >= 9 && savedTask!=null) {
                    SubTaskDao subTaskDao = new SubTaskDao();
                    List<SubTask> savedSubTasks = subTaskDao.querySubTasks("_parent=?", new String[]{task.getMimeType()});
                    long actualDownloaded = 0;
                    if (savedSubTasks != null && subTaskGroup.subTasks != null) {
                        for (SubTask incoming : subTaskGroup.subTasks) {
                            if (incoming.getFileName() != null) {
                                for (SubTask item : savedSubTasks) {
                                    // Matching is by the sender-side path: the saved local path is
                                    // reused, and the saved received length is kept only if that
                                    // local file still exists.
                                    if (incoming.getFileName().equals(item.getFileName())) {
                                        String path = item.getSubTaskId();
                                        incoming.setSubTaskId(path);
                                        File itemFile = path == null ? null : new File(path);
                                        if (itemFile != null && itemFile.exists()) {
                                            incoming.setLength(item.getLength());
                                        }
                                        LogUtils.log("wjoejfods", path + "====" + item.getFileName());
                                        // Removes saved rows matching this path with _place_1 "0".
                                        subTaskDao.deleteSubTasks("_original_path=? and _place_1=?", new String[]{item.getFileName(), "0"});
                                    }
                                }
                                // Sums every named incoming item's length, matched or not, into
                                // the task's total resumed byte count.
                                actualDownloaded += incoming.getLength();
                            }
                        }
                        task.setSubTasks(subTaskGroup.subTasks);
                        task.setDownloaded(actualDownloaded);
                        // With bytes to resume, the saved folder is reused without renaming, and
                        // when the task has files the name is shown with ".apk" unless it already
                        // ends in it.
                        if (actualDownloaded > 0) {
                            task.setPath(savedTask.getPath());
                            task.setFileName(savedTask.getFileName());
                            File file = prepareTargetFile(task, false);
                            task.setPath(file.getAbsolutePath());
                            if (task.getFiles()!=null && !file.getName().endsWith(".apk")) {
                                task.setFileName(file.getName() + ".apk");
                            } else {
                                task.setFileName(file.getName());
                            }
                        }
                    }
                }
            }
            this.buffer.clear();
            // 断点续传
            if (task.getDownloaded() > 0) {
                LogUtils.log("jfowjeofd", SizeFormatter.format(task.getDownloaded()) + "");
                String taskJson = buildTaskJson(task);
                if (taskJson != null) {
                    // One message: "_resend_", then the JSON from buildTaskJson, then
                    // "sub_header_ok_". The sender gets every item's size and received length and
                    // resumes each file from there.
                    byte[] data = ("_resend_" + taskJson + "sub_header_ok_").getBytes();
                    // Split into buffer-sized writes: 20000 bytes give 2 full 8192-byte chunks
                    // plus a 3616-byte remainder, so 3 writes; 16384 bytes give exactly 2 full
                    // writes.
                    int chunkCount = data.length / this.buffer.capacity();
                    int remainder = data.length % this.buffer.capacity();
                    if (remainder != 0) {
                        chunkCount += 1;
                    }
                    for (int i = 0; i < chunkCount; i++) {
                        this.buffer.put(data, this.buffer.capacity() * i, (i == chunkCount - 1 && remainder != 0) ? remainder : this.buffer.capacity());
                        this.buffer.flip();
                        channel.write(this.buffer);
                        this.buffer.clear();
                    }
                }
                TaskEventDispatcher.dispatchTaskFinished(task);
            } else {
                // A fresh list: the folder gets a timestamped name if one of the same name already
                // exists, and attachSubTasks gives the task its own copies of the items with zero
                // received bytes.
                File targetFile = resolveTargetFile(task);
                File file = prepareTargetFile(task, targetFile.exists());
                task.setPath(file.getAbsolutePath());
                if(task.getFiles()!=null) {
                    task.setFileName(file.getName()+".apk");
                } else {
                    task.setFileName(file.getName());
                }
                attachSubTasks(subTaskGroup, task);
                this.buffer.put("sub_header_ok_".getBytes());
                this.buffer.flip();
                channel.write(this.buffer);
            }
            this.buffer.clear();
            // task.getSubTasks() keeps the list's order, so index i names the same item in both
            // lists; on the resume path they are even the same objects.
            for (int i = 0; i < subTaskGroup.subTasks.size(); i++) {
                RandomAccessFile itemAccessFile = null;
                try {
                    SubTask subInfo = subTaskGroup.subTasks.get(i);
                    // When the task has files, paths are taken relative to the parent of the
                    // sender's parent, so one extra folder level is kept under the local target.
                    String parent = task.getFiles() == null ? subTaskGroup.parent : new File(subTaskGroup.parent).getParent();
                    // Example: parent "/s/dir" and item "/s/dir/a/b.txt" give "a/b.txt" once the
                    // leading slash is removed.
                    String path = subInfo.getFileName().substring(parent.length());
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    final File subFile = new File(task.getPath(), path);
                    // Canonical paths reject items such as "../x" that would resolve outside the
                    // task folder; this is raised as an I/O failure.
                    if (!isInsideDir(new File(task.getPath()), subFile)) {
                        throw new IOException("Invalid sub file path: " + path);
                    }
                    if (subInfo.getState() == 0) {
                        // 文件
                        if (!subFile.exists()) {
                            File subParent = subFile.getParentFile();
                            if (!subParent.exists()) {
                                subParent.mkdirs();
                            }
                            subFile.createNewFile();
                        }

                        // A zero-size file is just created; the sender sends no bytes for it, and
                        // no "sub_item_ok_" is sent back.
                        if (subInfo.getOffset() == 0) {
                            continue;
                        }
                        SubTask localSubTask = task.getSubTasks().get(i);
                        localSubTask.setFileName(subInfo.getFileName());
                        localSubTask.setSubTaskId(subFile.getAbsolutePath());
                        // An item already fully received is skipped the same way, with no read and
                        // no acknowledgement.
                        if (localSubTask.getOffset() == localSubTask.getLength()) {
                            continue;
                        }
                        // len starts at bytes already on disk, so resumed data goes after them and
                        // the end test covers the whole file.
                        long len = localSubTask.getLength();
                        itemAccessFile = new RandomAccessFile(subFile, "rw");
                        if (localSubTask.getLength() > 0) {
                            itemAccessFile.seek(localSubTask.getLength());
                        }

                        long ts = System.currentTimeMillis();
                        while (true) {
                            count = channel.read(this.buffer);
                            if (count != -1) {
                                if (count == 0) {
                                    continue;
                                }
                                this.buffer.flip();
                                itemAccessFile.write(this.buffer.array(), 0, count);
                                len += count;
                                task.setDownloaded(task.getDownloaded() + count);
                                localSubTask.setLength(localSubTask.getLength() + count);
                                if ((System.currentTimeMillis() - ts) > 100) {
                                    TaskEventDispatcher.dispatchTaskAdded(task);
                                    TaskEventDispatcher.dispatchProgress(count, task, task.getGroupId());
                                    ts = System.currentTimeMillis();
                                }
                                this.buffer.clear();
                                // Keeps reading until this item's size is reached; a read carrying
                                // bytes past it makes len larger and fails the task below.
                                if (len < subInfo.getOffset()) {
                                    continue;
                                }
                            }

                            this.buffer.clear();
                            // Reached when the size is met or the sender closed: anything other
                            // than an exact match, including an early close, marks state -1 and
                            // fails the task.
                            if (len != subInfo.getOffset()) {
                                task.setState(-1);
                                throw new IOException("Task has been cancelled");
                            }
                            itemAccessFile.close();

                            MediaScannerConnection.scanFile(App2.getContext(),
                                    new String[]{subFile.getAbsolutePath()}, null, null);
                            // 发送已完成标记
                            this.buffer.put("sub_item_ok_".getBytes());
                            this.buffer.flip();
                            channel.write(this.buffer);
                            channel.socket().getOutputStream().flush();
                            this.buffer.clear();
                            break;
                        }
                    } else {
                        // 目录
                        subFile.mkdirs();
                    }
                } catch (IOException e) {
                    Log.i("fjlwejf", "run: 222222222222222");
                    e.printStackTrace();
                    if (itemAccessFile != null) {
                        try {
                            itemAccessFile.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Like the single-file failure path, but sub-item progress is also saved so
                    // the next resume can match items by path.
                    StreamUtils.closeQuietly(channel);
                    if (task.getMimeType() != null) {
                        new TaskDao().saveTask(task);
                    }
                    if (task.getSubTasks() != null) {
                        SubTaskDao subTaskDao = new SubTaskDao();
                        subTaskDao.saveSubTasks(task);
                    }
                    if (task.isFailed()) {
                        TaskEventDispatcher.dispatchTaskWaiting(task);
                    } else {
                        if (!cancelled) {
                            task.setState(-2);
                            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                        }
                    }
                    return;
                }
            }
            // After the last item the sender signals with a message ending in "_end_"; text is
            // gathered across reads until it arrives.
            receivedText = new StringBuffer();
            this.buffer.clear();
            while (true) {
                count = channel.read(this.buffer);
                if (count == 0) continue;
                // A close before the marker only closes the channel here; the task's state and
                // saved rows are left as they were.
                if (count == -1) {
                    // 全部完成
                    close();
                    return;
                }
                this.buffer.flip();
                receivedText.append(new String(this.buffer.array(), 0, count));
                if (!receivedText.toString().endsWith("_end_")) {
                    this.buffer.clear();
                    continue;
                }
                // "sub_body_end_": every sub-file has arrived; answer the sender's last read and finish
                finishTask(task);
                return;
            }
        } catch (IOException e) {
            Log.i("fjlwejf", "run: 3333333333333");
            e.printStackTrace();
            StreamUtils.closeQuietly(channel);
            // A started task ends as in the inner catches: saved for resume, then waiting or failed.
            if (started != null) {
                if (started.getMimeType() != null) {
                    new TaskDao().saveTask(started);
                }
                if (started.getSubTasks() != null) {
                    new SubTaskDao().saveSubTasks(started);
                }
                if (started.isFailed()) {
                    TaskEventDispatcher.dispatchTaskWaiting(started);
                } else if (!cancelled) {
                    started.setState(-2);
                    TaskEventDispatcher.dispatchTaskError(started, started.getGroupId());
                }
            }
            return;
        }
    }

    /**
     * Requires a separator after the base so a sibling like "/data/abc" does not pass as inside
     * "/data/ab"; the base itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Maps the sender's list into SubTasks: "size" goes into offset, the path into fileName, "id"
     * into url, and isFile false gives state 1 (directory), true gives 0 (file). A missing key or
     * bad JSON gives null.
     */
    private SubTaskGroup parseSubTaskGroup(String json) {

        try {
            JSONObject object = new JSONObject(json);
            String parent = object.get("parent").toString();
            String name = object.get("name").toString();
            JSONArray array = object.getJSONArray("list");
            String savePath = object.getString("id");
            SubTaskGroup group = new SubTaskGroup();
            group.parent = parent;
            group.name = name;
            group.subTasks= new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject child = new JSONObject(array.get(i).toString());

                SubTask item = new SubTask();
                item.setState(!child.getBoolean("isFile")?1:0);
                item.setRemark(child.get("name").toString());
                item.setFileName(child.get("path").toString());
                item.setOffset(child.getLong("size"));
                item.setSavePath(savePath);
                item.setHash(parent);
                item.setUrl(child.getString("id"));
                group.subTasks.add(item);

            }
            return group;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The copies start with length 0 and carry the task's getMimeType value as hash, which ties
     * them to the saved task row when sub-items are saved.
     */
    private void attachSubTasks(SubTaskGroup group, Task task) {
        if (group != null) {
            List<SubTask> list = new ArrayList<>();
            for (SubTask item : group.subTasks) {
                SubTask copy = new SubTask();
                copy.setState(item.getState());
                copy.setSubTaskId(item.getSubTaskId());
                copy.setOffset(item.getOffset());
                copy.setLength(0);
                copy.setUrl(item.getUrl());
                copy.setHash(task.getMimeType());
                list.add(copy);
            }
            task.setSubTasks(list);
        }
    }

    /**
     * Reverses the field mapping used by parseSubTaskGroup, so "size" is an item's total and
     * "current" its received bytes; returns null if building the JSON fails.
     */
    private String buildTaskJson(Task task) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", task.getTaskId());
            object.put("groupId", task.getGroupId());
            object.put("size", task.getTotalSize());
            object.put("current", task.getDownloaded());
            List<SubTask> subTasks = task.getSubTasks();
            if (subTasks != null) {
                JSONArray array = new JSONArray();
                for (SubTask item : subTasks) {
                    JSONObject child = new JSONObject();
                    child.put("id", item.getUrl());
                    child.put("size", item.getOffset());
                    child.put("current", item.getLength());
                    child.put("type", item.getState());
                    array.put(child);
                }
                object.put("list", array);
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only looks tasks up in the registry and never creates one; a missing group, a missing key or
     * bad JSON gives null, which makes run close the connection.
     */
    private Task parseTask(String json) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            String groupId = object.getString("groupId");
            String taskId = object.getString("id");
            TaskGroup group = TaskRegistry.getInstance().findGroup(groupId);
            if (group != null) {
                return group.findTask(taskId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }




    /** Answers "body_ok_", ends the task in state 2 and drops its saved resume rows. */
    private void finishTask(Task task) throws IOException {
        // Cleared first because the caller may leave the buffer in any state.
        this.buffer.clear();
        this.buffer.put("body_ok_".getBytes());
        this.buffer.flip();
        channel.write(this.buffer);
        // Shutting down output after "body_ok_" lets the sender's read see end of stream after the
        // reply.
        channel.socket().shutdownOutput();
        task.setState(2);
        TaskEventDispatcher.dispatchTaskStop(task);
        // Both deletes use the getMimeType value, the same key used to save and look up resume
        // rows, so a finished task leaves nothing to resume.
        new TaskDao().deleteTasks("_original_path=?", new String[]{task.getMimeType()});
        new SubTaskDao().deleteSubTasks("_parent=?", new String[]{task.getMimeType()});
    }

    /**
     * Media types 1 to 5 map to the video, audio, image, app and documents dirs; any other value
     * uses the general files dir.
     */
    private File resolveBaseDir(Task task) {
        if (task == null) return null;

        switch ((task.getMediaType())) {
            case 1:
                return new File(StoragePaths.getVideoDir());
            case 2:
                return new File(StoragePaths.getAudioDir());
            case 3:
                return new File(StoragePaths.getImageDir());
            case 4:
                return new File(StoragePaths.getAppDir());
            case 5:
                return new File(StoragePaths.getDocumentsDir());
            default:
                return new File(StoragePaths.getFilesDir());
        }
    }

    /**
     * 根据Task解析出目标文件路径
     */
    private File resolveTargetFile(Task task) {
        // Gives the path prepareTargetFile would use before any renaming; run uses it only to
        // decide whether that path already exists.
        File baseDir = resolveBaseDir(task);
        if (baseDir == null) return null;
        HashSet<FileEntry> files = task.getFiles();
        String fileName = task.getFileName();
        // With files the target is a folder named without the extension; otherwise it keeps the
        // full file name.
        fileName = files != null ? SizeFormatter.removeExtension(fileName) : fileName;
        return new File(baseDir, fileName);
    }

    /**
     * 根据Task准备目标文件，如果指定的文件名存在且没有任何数据，则加上时间戳创建新文件
     */
    private File prepareTargetFile(Task task, boolean renameIfExists) {
        File baseDir = resolveBaseDir(task);
        File result = new File(baseDir, task.getFiles() == null ?
                task.getFileName() : SizeFormatter.removeExtension(task.getFileName()));
        // Missing parent directories are created first so the later create calls do not fail on
        // the path.
        File parentFile = result.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // 文件存在，但是没有数据，新建一个
        if (result.exists() && task.getDownloaded() == 0 && renameIfExists) {
            String ext = SizeFormatter.getExtension(task.getFileName());
            // Example: "clip.mp4" becomes "clip_<millis>.mp4"; a name without an extension gets
            // "_<millis>" appended; with files the extension is dropped before the suffix.
            String fileName = ext != null && task.getFiles() == null ? SizeFormatter.removeExtension(task.getFileName()) + "_" + System.currentTimeMillis() + "." + ext : task.getFiles() == null ?
                    task.getFileName() + "_" + System.currentTimeMillis() : SizeFormatter.removeExtension(task.getFileName()) + "_" + System.currentTimeMillis();
            result = new File(baseDir, fileName);
        }
        if (!result.exists()) {
            // Non-zero transfer types get a directory for their sub-items; type 0 gets an empty
            // file, and a failed create is only logged.
            if (task.getTransferType() != 0) {
                result.mkdir();
            } else {
                try {
                    result.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }



}
