/*
 * Sends one task to a receiver over a single TCP connection and reports each state change through
 * TaskEventDispatcher. run connects, writes a JSON header ended by _end_, and reads the receiver's
 * reply, which can refuse the task, report low storage or give a resume point. A single-file task
 * then streams the file from that point. Other tasks send a second JSON header listing sub-files,
 * apply the receiver's per-file resume info, and stream each unfinished sub-file, waiting for an
 * _ok_ after each. The sender then half-closes, waits for a final reply and marks the task done;
 * close only shuts the socket, which makes a blocked run fail into its catch.
 */
package xyz.alsanex.sharesdk.sockets;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.StreamUtils;
import app.transfer.LogUtils;

import xyz.alsanex.sharesdk.App2;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;
import xyz.alsanex.sharesdk.task.SubTask;
import xyz.alsanex.sharesdk.task.Task;

public class FileSender extends SocketWorker {
    private String host;
    private int port;
    /**
     * Held as a field so close can shut the connection from another thread while run is blocked on
     * it.
     */
    private Socket socket;
    private Task task;

    public FileSender(String host, int port, Task task) {
        this.host = host;
        this.task = task;
        this.port = port;
        // -2 is the state the error paths below set; a task left there by an earlier attempt is
        // reset to 0 before it is sent again.
        if (task.getState() == -2) task.setState(0);
    }

    @Override
    public void run() {
        RandomAccessFile randomAccessFile = null;
        try {
            LogUtils.log("fjodsjfoe", task.getPath());
            task.setStartTime(System.currentTimeMillis());
            // Proxy.NO_PROXY makes the connection go straight to the receiver, ignoring any system
            // proxy settings.
            socket = new Socket(Proxy.NO_PROXY);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.setSoTimeout(30000);//设置服务器的报文之间最大时间间隔
            // Relative weights for connection time, latency and bandwidth: bandwidth ranks
            // highest, then latency.
            socket.setPerformancePreferences(0, 1, 2);
            socket.connect(new InetSocketAddress(host, port));
            String header = buildHeaderJson();
            // buildHeaderJson returns null only when a JSONException occurs; the task is then
            // marked -2 before anything is sent.
            if (header == null) {
                task.setState(-2);
                TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                close();
                return;
            }
            BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
            // The _end_ marker lets the receiver find where the header ends in the byte stream.
            header = header + "_end_";
            bos.write(header.getBytes());
            bos.flush();

            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            byte[] bytes = new byte[8192];
            // The reply is taken from a single read of up to 8192 bytes; -1 means the receiver
            // closed without answering, and run returns without changing the task state.
            int len = bis.read(bytes);
            if (len == -1) {
                close();
                return;
            }
            String reply = new String(bytes, 0, len);
            // Checks run in order: a reply not ending in _ok_ fails the task, one containing
            // _low_mem ends the connection and broadcasts a low-storage notice for the receiving
            // side, and anything else proceeds to sending.
            if (!reply.endsWith("_ok_")) {
                task.setState(-2);
                TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                close();
            } else if (reply.contains("_low_mem")) {
                LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("action_storage_low").putExtra("task_id", task.getTaskId()).putExtra("side", "rec"));
                close();
            } else {
                if (reply.contains("_resend_")) {
                    // The resume offset is whatever remains after removing header_resend_ok_; for
                    // a reply of 4096header_resend_ok_ downloaded becomes 4096. A non-numeric
                    // remainder throws NumberFormatException, which the catch below turns into
                    // state -2.
                    task.setDownloaded(Long.parseLong(reply.replace("header_resend_ok_", "")));
                }
                // A task with zero total size has nothing to stream, so it is marked state 2 and
                // stopped right after the handshake.
                if (task.getTotalSize() == 0) {
                    task.setState(2);
                    TaskEventDispatcher.dispatchTaskStop(task);
                    socket.close();
                    return;
                }
                TaskEventDispatcher.dispatchTaskStart(task);
                if (task.getTransferType() == 0) {
                    // isFailed is checked before opening the file and before each chunk, so a
                    // cancellation stops sending at the next 8192-byte boundary; the thrown
                    // IOException leads to the catch, which reports the task as waiting.
                    if (task.isFailed()) {
                        close();
                        throw new IOException("Task has been cancelled");
                    }
                    task.setState(1);
                    randomAccessFile = new RandomAccessFile(new File(task.getPath()), "r");
                    if (task.getDownloaded() > 0) {
                        // Seeking to the byte count the receiver already has resumes mid-file;
                        // with downloaded at 4096 the first chunk read starts at offset 4096.
                        randomAccessFile.seek(task.getDownloaded());
                        TaskEventDispatcher.dispatchTaskFinished(task);
                    }

                    int count = 0;
                    long before = System.currentTimeMillis();
                    while ((count = randomAccessFile.read(bytes)) != -1) {
                        if (task.isFailed()) {
                            randomAccessFile.close();
                            close();
                            throw new IOException("Task has been cancelled");
                        }
                        bos.write(bytes, 0, count);
                        bos.flush();
                        // downloaded grows with every chunk, whereas the progress event below goes
                        // out at most once per 100 ms and carries only the size of the latest
                        // chunk.
                        task.setDownloaded(task.getDownloaded() + count);
                        long current = System.currentTimeMillis();
                        if (current - before > 100) {
                            before = current;
                            TaskEventDispatcher.dispatchProgress(count, task, task.getGroupId());
                            TaskEventDispatcher.dispatchTaskAdded(task);
                        }

                    }
                    randomAccessFile.close();
                } else {
                    // Non-zero transfer types send a second header listing the sub-files;
                    // buildSubHeaderJson returns null when the task has no sub-tasks.
                    String subHeader = buildSubHeaderJson();
                    if (subHeader == null) {
                        task.setState(-2);
                        TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
                        close();
                        return;
                    }
                    Log.i("fkpwekfpsf", subHeader);
                    subHeader = subHeader + "_end_";
                    bos.write(subHeader.getBytes());
                    bos.flush();
                    StringBuffer stringBuffer = new StringBuffer();
                    // The reply may arrive over several reads, so bytes are collected until the
                    // buffer ends with sub_header_ok_ or the stream ends.
                    while (!stringBuffer.toString().endsWith("sub_header_ok_") && (len = bis.read(bytes)) != -1) {
                        stringBuffer.append(new String(bytes, 0, len));
                    }
                    reply = stringBuffer.toString();
                    if (reply.endsWith("sub_header_ok_")) {
                        // A reply such as _resend_{...}sub_header_ok_ carries JSON resume info
                        // between prefix and suffix; a bare sub_header_ok_ leaves every sub-task
                        // as it was.
                        if (reply.startsWith("_resend_")) {
                            // Strip the "_resend_" prefix and "sub_header_ok_" suffix to get the resume info
                            reply = reply.substring("_resend_".length());
                            reply = reply.substring(0, reply.length() - "sub_header_ok_".length());
                            applyResendInfo(reply);
                        }
                    } else {
                        close();
                        return;
                    }
                    if (task.isFailed()) {
                        close();
                        throw new IOException("Task has been cancelled");
                    }
                    task.setState(1);
                    TaskEventDispatcher.dispatchTaskStart(task);
                    if (task.getDownloaded() > 0) {
                        TaskEventDispatcher.dispatchTaskFinished(task);
                    }
                    List<String> subList = task.getSubList();
                    List<SubTask> subTasks = task.getSubTasks();
                    // subList and subTasks are walked by the same index, so entry i of each must
                    // describe the same sub-file.
                    for (int i = 0; i < subList.size(); i++) {
                        String path = subList.get(i);
                        Log.i("fkpwekfpsf", path);
                        File f = new File(path);
                        SubTask subTask = subTasks.get(i);
                        Log.i("fjewjfosofje", subTask.getRemark() + "   ========size: " + subTask.getLength() + "/" + subTask.getOffset());
                        // A sub-file is skipped when it is a directory, empty on disk, or already
                        // complete, which is when the received length set by applyResendInfo
                        // equals the total held in offset.
                        if (f.isDirectory() || f.length() == 0 || subTask.getLength() == subTask.getOffset())
                            continue;
                        randomAccessFile = new RandomAccessFile(f, "r");
                        if (subTask.getLength() > 0) {
                            // length holds the bytes the receiver already has, so reading resumes
                            // from there; at 0 the file is read from its start.
                            randomAccessFile.seek(subTask.getLength());
                        }
                        Log.i("fjewjfosofje", subTask.getSubTaskId() + "   ========size: " + subTask.getLength() + "/" + subTask.getOffset());
                        int count = 0;
                        long before = System.currentTimeMillis();
                        while ((count = randomAccessFile.read(bytes)) != -1) {
                            if (task.isFailed()) {
                                randomAccessFile.close();
                                close();
                                throw new IOException("Task has been cancelled");
                            }
                            bos.write(bytes, 0, count);
                            bos.flush();
                            task.setDownloaded(task.getDownloaded() + count);
                            long current = System.currentTimeMillis();
                            if (current - before > 100) {
                                before = current;
                                TaskEventDispatcher.dispatchProgress(count, task, task.getGroupId());
                                TaskEventDispatcher.dispatchTaskAdded(task);
                            }
                        }
                        Log.i("fjewjfosofje", "send finished");
                        randomAccessFile.close();
                        // Each sub-file must be acknowledged with a reply ending in _ok_ before
                        // the next is sent; end of stream or any other reply throws into the
                        // catch.
                        count = bis.read(bytes);
                        if (count == -1) {
                            throw new IOException("Receiver closed before acknowledging the sub-file");
                        }
                        reply = new String(bytes, 0, count);
                        Log.i("fjewjfosofje", reply);
                        if (!reply.endsWith("_ok_")) {
                            throw new IOException("Sub-file not acknowledged: " + reply);
                        }
                    }
                    // sub_body_end_ tells the receiver that no more sub-files follow.
                    bos.write("sub_body_end_".getBytes());
                    bos.flush();
                }
                // Half-closing signals the end of data while keeping the input open, so the
                // receiver can still send its final reply; only its arrival is checked, not its
                // content.
                socket.shutdownOutput();
                int replyLen = bis.read(bytes);
                if (replyLen == -1) {
                    throw new IOException("Receiver closed before the final reply");
                }
                StreamUtils.closeQuietly(bos);
                StreamUtils.closeQuietly(bis);
                StreamUtils.closeQuietly(socket);
                task.setState(2);
                TaskEventDispatcher.dispatchTaskStop(task);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            Log.i("fjlwejf", "run: 1111111111111111111");
            StreamUtils.closeQuietly(socket);
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ignored) {
                }
            }
            // A task already marked failed is reported as waiting instead of being set to -2 and
            // reported as an error.
            if (task.isFailed()) {
                TaskEventDispatcher.dispatchTaskWaiting(task);
                return;
            }
            task.setState(-2);
            TaskEventDispatcher.dispatchTaskError(task, task.getGroupId());
        }
    }

    /**
     * Applies the receiver's resume JSON: each list item is matched to the local sub-task whose
     * getUrl equals its id, and its size goes to offset and its current byte count to length.
     * Items with no matching sub-task are ignored. Task totals are set only after the whole list
     * is applied, so a JSONException part way leaves earlier sub-task updates in place but the
     * totals unchanged.
     */
    private void applyResendInfo(String resendJson) {
        try {
            JSONObject resendInfo = new JSONObject(resendJson);
            long size = resendInfo.getLong("size");
            long downloaded = resendInfo.getLong("current");
            JSONArray list = resendInfo.getJSONArray("list");
            List<SubTask> localList = task.getSubTasks();
            if (localList != null) {
                for (int j = 0; j < list.length(); j++) {
                    JSONObject item = list.getJSONObject(j);
                    String id = item.getString("id");
                    if (id != null) {
                        SubTask subTask = null;
                        for (int k = 0; k < localList.size(); k++) {
                            subTask = localList.get(k);
                            if (id.equals(subTask.getUrl())) {
                                break;
                            }
                            subTask = null;
                        }
                        if (subTask != null) {
                            long total = item.getLong("size");
                            long current = item.getLong("current");
                            subTask.setOffset(total);
                            subTask.setLength(current);
                        }
                    }
                }
                task.setTotalSize(size);
                task.setDownloaded(downloaded);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds the first header from task fields; returns null only if a put throws.
     */
    private String buildHeaderJson() {
        String name = task.getFileName();
        String id = task.getTaskId();
        int transferType = task.getTransferType();
        int mediaType = task.getMediaType();
        int type = task.getType();
        long totalSize = task.getTotalSize();
        String groupId = task.getGroupId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("id", id);
            jsonObject.put("t_type", transferType);
            jsonObject.put("m_type", mediaType);
            jsonObject.put("type", type);
            jsonObject.put("size", totalSize);
            jsonObject.put("groupId", groupId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String buildSubHeaderJson() {
        List<SubTask> subTasks = task.getSubTasks();
        // A missing or empty sub-task list gives null, which run treats as a failure.
        if (subTasks == null || subTasks.isEmpty()) return null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("parent", task.getPath());
            jsonObject.put("name", task.getFileName());
            jsonObject.put("id", task.getTaskId());
            JSONArray jsonArray = new JSONArray();
            for (SubTask subTask : subTasks) {
                // Sub-tasks with a null path are left out of the list; size is the file's current
                // length on disk, and id carries getUrl, the key applyResendInfo matches on.
                String subPath = subTask.getSubTaskId();
                if (subPath == null) continue;
                File file = new File(subPath);
                JSONObject temp = new JSONObject();
                temp.put("name", file.getName());
                temp.put("path", subTask.getSubTaskId());
                temp.put("isFile", file.isFile());
                temp.put("size", file.length());
                temp.put("id", subTask.getUrl());
                jsonArray.put(temp);
            }
            jsonObject.put("list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
    }
}
