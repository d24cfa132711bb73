/*
 * An Android Service that turns each started intent's action into a socket job: listening servers
 * go to new threads, clients to the pool, and file senders to TaskExecutor. Workers it starts are
 * added to the static sessions list, which the shutdown actions walk. Task and group ids from the
 * intent are resolved through TaskTracker before anything is sent. Destroying the service closes
 * every listed worker.
 */
package xyz.alsanex.sharesdk.sockets;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.StreamUtils;
import app.transfer.TaskExecutor;

import xyz.alsanex.sharesdk.TaskScheduler;
import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.TaskTracker;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.Task;

public class Server extends Service {
    /**
     * Within this class only shutdownAllSockets removes entries; the two typed shutdowns close
     * workers but leave them listed.
     */
    public static final ArrayList<SocketWorker> sessions = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing int extras default to 0, which is then passed on as the port.
        if (intent != null) {
            if ("ap_server_new".equals(intent.getAction())) {
                startApServer(intent.getIntExtra("send_port", 0), intent.getIntExtra("msg_port", 0));
            } else if ("send_list_header".equals(intent.getAction())) {
                sendListHeader(intent.getStringExtra("host"), intent.getIntExtra("port", 0), intent.getStringExtra("groupId"));
            } else if ("open_accept_server".equals(intent.getAction())) {
                openAcceptServer();
            } else if ("connect_accept_server".equals(intent.getAction())) {
                connectAcceptServer(intent.getStringExtra("userInfo"), intent.getStringExtra("host"));
            } else if ("send_group".equals(intent.getAction())) {
                sendGroup(intent.getStringExtra("groupId"), intent.getIntExtra("port", 0), intent.getStringExtra("host"));
            } else if ("open_cmd_server".equals(intent.getAction())) {
                openCmdServer(intent.getIntExtra("port", 0));
            } else if ("connect_cmd_server".equals(intent.getAction())) {
                connectCmdServer(intent.getStringExtra("host"), intent.getIntExtra("port", 0), intent.getStringExtra("cmd"));
            } else if ("shutdown_all_sockets".equals(intent.getAction())) {
                shutdownAllSockets();
            } else if ("connect_bt_pwd".equals(intent.getAction())) {
                connectBluetoothPwd(intent);
            } else if ("bluetooth_server".equals(intent.getAction())) {
                startBluetoothServer();
            } else if ("send_single_task".equals(intent.getAction())) {
                sendSingleTask(intent.getStringExtra("task_id"), intent.getStringExtra("group_id"), intent.getIntExtra("port", 0), intent.getStringExtra("host"));
            } else if ("shutdown_send_clients".equals(intent.getAction())) {
                shutdownSendClients();
            } else if ("shutdown_rec_clients".equals(intent.getAction())) {
                shutdownRecClients();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void shutdownSendClients() {
        for (SocketWorker task : sessions) {
            // Closes only file senders; each one's run then fails and handles the task in its
            // catch.
            if (task instanceof FileSender) {
                StreamUtils.closeQuietly(task);
            }
        }
    }

    private void shutdownRecClients() {
        for (SocketWorker task : sessions) {
            // Closes only the SocketFileTransfer entries in the list.
            if (task instanceof SocketFileTransfer) {
                StreamUtils.closeQuietly(task);
            }
        }
    }

    private void startBluetoothServer() {
        // A BluetoothServer is started only when BluetoothServerHolder holds no server socket, so
        // repeated starts do not open a second one.
        if (BluetoothServerHolder.getServerSocket() == null) TaskScheduler.getInstance().runOnNewThread(new BluetoothServer());
    }

    private void connectBluetoothPwd(Intent intent) {
        if (intent == null) return;
        BluetoothDevice device = intent.getParcelableExtra("device");
        TaskScheduler.getInstance().runOnPool(new BluetoothPasswordClient(device));
    }

    public synchronized void shutdownAllSockets() {
        // Closing a ChannelServer here also closes all of its sessions, because its close walks
        // its own session map.
        for (Closeable closeable : sessions) {
            StreamUtils.closeQuietly(closeable);
        }
        sessions.clear();
        BluetoothServerHolder.closeServerSocket();
    }

    private void sendGroup(String groupId, int port, String host) {
        TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
        if (group != null) {
            ArrayList<Task> tasks = group.getTasks();
            if (tasks != null) {
                // Each task gets its own FileSender and its own connection to host and port.
                for (Task t : tasks) {
                    sendTask(t, port, host);
                }
            }
        }
    }

    private void sendTask(Task t, int port, String host) {
        // Tasks in state 2, which FileSender sets on completion, are not sent again; a null task
        // from an unknown id is skipped too.
        if (t == null || t.getState() == 2) return;
        FileSender worker = new FileSender(host, port, t);
        sessions.add(worker);
        TaskExecutor.execute(worker);
    }

    private void sendSingleTask(String taskId, String groupId, int port, String host) {
        TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
        if (group != null) {
            Task task = group.findTask(taskId);
            sendTask(task, port, host);
        }
    }

    private void connectCmdServer(String host, int port, String cmd) {
        CmdClient worker = new CmdClient(host, port, cmd);
        sessions.add(worker);
        TaskScheduler.getInstance().runOnPool(worker);
    }

    private void sendListHeader(String host, int port, String groupId) {
        String json = buildTaskListJson(groupId);
        // buildTaskListJson returns null when the group is unknown, and then no sender is started.
        if (json != null) {
            SocketGroupSender worker = new SocketGroupSender(host, port, json, this);
            sessions.add(worker);
            TaskScheduler.getInstance().runOnPool(worker);
        }
    }

    /**
     * Builds the group list sent ahead of the files: group id and total size plus one entry per
     * task, with an attachment object added for Attachment tasks. On a JSONException the partly
     * built object is returned.
     */
    private String buildTaskListJson(String groupId) {
        JSONObject jsonObject = null;
        try {
            TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
            if (group == null) {
                return null;
            }
            jsonObject = new JSONObject();
            jsonObject.put("id", group.getGroupId());
            jsonObject.put("size", group.getTotalSize());
            ArrayList<Task> tasks = group.getTasks();
            JSONArray jsonArray = new JSONArray();
            for (Task task : tasks) {
                JSONObject temp = new JSONObject();
                temp.put("name", task.getFileName());
                temp.put("id", task.getTaskId());
                temp.put("size", task.getTotalSize());
                temp.put("type", task.getMediaType());
                temp.put("t_type", task.getTransferType());
                temp.put("origin_path", task.getMimeType());
                temp.put("host", task.getHost());
                // True whenever the task has a files list, even an empty one.
                temp.put("isBundleApp", task.getFiles() != null);
                if (task instanceof Attachment) {
                    JSONObject attachmentObj = buildAttachmentJson((Attachment) task);
                    if (attachmentObj != null) {
                        temp.put("attachment", attachmentObj);
                    }
                }
                jsonArray.put(temp);
            }
            jsonObject.put("list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private JSONObject buildAttachmentJson(Attachment task) {
        try {
            JSONObject json = new JSONObject();
            // An attachment without an owning task gets an empty owner_id.
            json.put("owner_id", task.getTask() == null ? "" : task.getTask().getTaskId());
            json.put("pkg_name", task.getFileName2());
            json.put("name", task.getUrl());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void startApServer(int port1, int port2) {
        // Two listeners start on separate new threads: a ChannelServer on the first port and a
        // MessageServer on the second.
        ChannelServer transfer = new ChannelServer(port1);
        sessions.add(transfer);
        TaskScheduler.getInstance().runOnNewThread(transfer);

        MessageServer messageServer = new MessageServer(port2);
        sessions.add(messageServer);

        TaskScheduler.getInstance().runOnNewThread(messageServer);
    }

    private void openAcceptServer() {
        AcceptServer acceptServer = new AcceptServer();
        sessions.add(acceptServer);
        TaskScheduler.getInstance().runOnNewThread(acceptServer);
    }

    private void connectAcceptServer(String myInfo, String hostIp) {
        AcceptClient client = new AcceptClient(hostIp, myInfo, this);
        sessions.add(client);
        TaskScheduler.getInstance().runOnPool(client);
    }

    public void openCmdServer(int port) {
        CmdServer cmdServer = new CmdServer(port);
        sessions.add(cmdServer);
        TaskScheduler.getInstance().runOnNewThread(cmdServer);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("fjowejfsjfl", "state server: ");
        // Closes everything in sessions, so listeners started here, including any ChannelServer
        // and its sessions, are closed with the service.
        shutdownAllSockets();
    }
}
