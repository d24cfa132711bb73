package xyz.alsanex.sharesdk.sockets;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.LogUtils;

import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.TaskGroupStore;
import xyz.alsanex.sharesdk.task.TaskEventDispatcher;
import xyz.alsanex.sharesdk.task.TaskRegistry;
import xyz.alsanex.sharesdk.task.Task;

/**
 * Handles one task-sync connection by reading a JSON request that names a task group by "id". If
 * TaskRegistry already knows the group, the reply is "_resend_", a JSON list of each task's name,
 * id, downloaded and total size, then "_ok_", and TaskEventDispatcher.dispatchGroupChanged is
 * fired. Otherwise a new group is built from the request's file list, added to TaskRegistry and
 * TaskGroupStore, announced with TaskEventDispatcher.dispatchMessage, and acknowledged with its id
 * plus "_ok_". Requests without an id, or that fail to parse, get no reply. The socket is closed
 * when run() ends.
 */
public class TaskSyncHandlerTask extends SocketWorker {
    private Socket socket;

    public TaskSyncHandlerTask(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }


    @Override
    public void run() {
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = null;
            StringBuffer sb = new StringBuffer();
            // Reads until the peer closes its output. Line breaks are dropped, so a JSON request
            // spread over several lines is joined into one string.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String request = sb.toString();
            LogUtils.log("fowejfoe", request);
            String groupId = extractGroupId(request);
            if (groupId == null) {
                close();
                return;
            }
            // This lookup decides the mode: a group already known here is answered with its
            // progress rather than created again.
            TaskGroup taskGroup = findTaskGroup(groupId);
            if (taskGroup != null) {
                String listJson = buildResponseJson(taskGroup);
                OutputStream os = socket.getOutputStream();
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
                bw.write("_resend_" + listJson + "_ok_");
                bw.flush();
                // Fired after the reply is flushed, so listeners are notified once the peer has
                // been sent the state.
                TaskEventDispatcher.dispatchGroupChanged(taskGroup);
            } else {
                TaskGroup group = parseRequest(request);
                if (group != null) {
                    OutputStream os = socket.getOutputStream();
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
                    bw.write(group.getGroupId() + "_ok_");
                    bw.flush();
                } else {
                    close();
                    return;
                }
            }
            // The half-close marks the end of the reply. The early returns above skip it and leave
            // closing to finally.
            socket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces {"groupId":...,"list":[{"name","id","current","size"},...]}, where "current" is the
     * downloaded amount. "list" is omitted when getTasks() returns null.
     */
    private String buildResponseJson(TaskGroup taskGroup) {
        if (taskGroup == null) return null;
        String groupId = taskGroup.getGroupId();
        JSONObject object = new JSONObject();
        try {
            object.put("groupId", groupId);
            ArrayList<Task> tasks = taskGroup.getTasks();
            if (tasks != null) {
                JSONArray jsonArray = new JSONArray();
                for (Task task : tasks) {
                    JSONObject item = new JSONObject();
                    item.put("name", task.getFileName());
                    item.put("id", task.getTaskId());
                    item.put("current", task.getDownloaded());
                    item.put("size",task.getTotalSize());
                    jsonArray.put(item);
                }
                object.put("list", jsonArray);
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Required fields are the top-level "id" and "list", and name, id, size, type and t_type in
     * each item. origin_path, isBundleApp and host are optional. A missing required field makes
     * the whole request return null with nothing registered, because registration happens only
     * after the loop.
     */
    private TaskGroup parseRequest(String request) {
        LogUtils.log("fjodsjfoe", request);
        if (request == null) return null;
        try {
            JSONObject object = new JSONObject(request);
            String groupId = object.getString("id");
            // New groups start with state 2, and every parsed task is given type 2 below.
            TaskGroup group = new TaskGroup(new ArrayList<>());
            group.setGroupId(groupId);
            group.setState(2);

            JSONArray jsonArray = object.getJSONArray("list");
            HashMap<String, Attachment> attaches = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array element is parsed again from its text, so every element must itself
                // be a JSON object.
                JSONObject arrItem = new JSONObject(jsonArray.get(i).toString());
                String fileName = arrItem.getString("name");
                String taskId = arrItem.getString("id");
                long size = arrItem.getLong("size");
                int mediaType = arrItem.getInt("type");
                int transType = arrItem.getInt("t_type");
                String fromPath = arrItem.has("origin_path") ? arrItem.getString("origin_path") : null;
                boolean bundleApp = arrItem.has("isBundleApp") ? arrItem.getBoolean("isBundleApp") : false;
                String host = arrItem.has("host") ? arrItem.getString("host") : null;

                Task task;
                // An item with an "attachment" object becomes an Attachment, later tied to its
                // owner task by owner_id. Other items become plain Tasks.
                if (arrItem.has("attachment")) {
                    task = new Attachment(null);
                } else {
                    task = new Task();
                }
                if (task instanceof Attachment) {
                    JSONObject attach = arrItem.getJSONObject("attachment");
                    if (attach.has("pkg_name")) {
                        ((Attachment) task).setFileName2(attach.getString("pkg_name"));
                    }
                    if (attach.has("name")) {
                        ((Attachment) task).setUrl(attach.getString("name"));
                    }
                    String ownerId = attach.getString("owner_id");
                    // An attachment with an empty owner_id is put in the list here as a standalone
                    // entry. The fields set below still apply, since it is the same object.
                    if (TextUtils.isEmpty(ownerId)) {
                        group.getTasks().add(task);
                    }
                }

                task.setMediaType(mediaType);
                task.setTransferType(transType);
                task.setGroupId(groupId);
                task.setTotalSize(size);
                task.setTaskId(taskId);
                // isBundleApp true gives the task an empty file set.
                if (bundleApp) {
                    task.setFiles(new HashSet<>());
                }
                task.setFileName(fileName);
                task.setType(2);
                task.setHost(host);
                // The origin_path value, or null when absent, is what is passed to setMimeType.
                task.setMimeType(fromPath);

                // Attachments are held aside by owner_id instead of being added now. Two
                // attachments with the same owner_id keep only the later one.
                if (arrItem.has("attachment") && task instanceof Attachment) {
                    attaches.put(arrItem.getJSONObject("attachment").getString("owner_id"), (Attachment) task);
                } else {
                    group.addTask(task);
                }
            }
            if (!attaches.isEmpty()) {
                ArrayList<Task> tasks = group.getTasks();
                // Each held attachment is linked to the first non-attachment task whose id equals
                // its owner_id, and inserted right after that task. For example, tasks [A id "1",
                // B id "2"] plus an attachment owned by "1" give [A, attachment, B]. An attachment
                // whose owner is not found is not added by this loop.
                for (Map.Entry<String, Attachment> entry : attaches.entrySet()) {
                    for (int j = 0; j < tasks.size(); j++) {
                        Task task = tasks.get(j);
                        if (task instanceof Attachment) {
                            continue;
                        }
                        if (entry.getKey().equals(task.getTaskId())) {
                            entry.getValue().setTask(task);
                            // Stopping at the first match inserts each attachment once, even if
                            // task ids repeat.
                            tasks.add(j + 1, entry.getValue());
                            break;
                        }

                    }
                }
            }
            // Once registered, a later request with the same id finds this group and is answered
            // with progress instead of creating it again.
            TaskRegistry.getInstance().addGroup(group);
            TaskGroupStore.addGroup(group);
            TaskEventDispatcher.dispatchMessage(group.getGroupId());
            return group;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null both for unparsable text and for JSON without "id". Either way, run() closes
     * without replying.
     */
    private String extractGroupId(String request) {
        if (request == null) return null;
        try {
            JSONObject object = new JSONObject(request);
            return object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private TaskGroup findTaskGroup(String groupId) {
        if (groupId == null) return null;
        return TaskRegistry.getInstance().findGroup(groupId);
    }
}
