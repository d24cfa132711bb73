/*
 * Sends one request string over TCP, reads a single reply line and uses it to decide whether and
 * how to start sending a task group. run connects, writes the request, half-closes its output and
 * then branches on the reply: a low-memory marker stops, a "_resend_" payload restores per-task
 * progress from JSON, and any other "_ok_" reply names a group whose progress is reset. The last
 * two paths lead to startGroup, which looks the group up in the shared TaskTracker and asks the
 * Server service to send it to the same host.
 */
package xyz.alsanex.sharesdk.sockets;

import android.app.Service;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.StreamUtils;
import app.transfer.LogUtils;

import xyz.alsanex.sharesdk.task.TaskTracker;
import xyz.alsanex.sharesdk.task.TaskGroup;
import xyz.alsanex.sharesdk.task.Task;

public class SocketGroupSender extends SocketWorker {
    private String host, request;
    private int port;
    /**
     * Held as a field so close(), called from another thread, can abort a blocking connect or read
     * in run.
     */
    private Socket socket;

    private Service service;

    public SocketGroupSender(String host, int port, String request, Service service) {
        this.host = host;
        this.port = port;
        this.request = request;
        this.service = service;
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
    }

    @Override
    public void run() {
        try {
            socket = new Socket(Proxy.NO_PROXY);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(host, port));
            BufferedWriter socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            socketWriter.write(request);
            socketWriter.flush();
            // Half-closing signals end of request to a peer reading until end of stream, while the
            // input side stays open for the reply.
            socket.shutdownOutput();
            BufferedReader replyReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String reply = replyReader.readLine();
            // The reply ends with the 4-character "_ok_" marker; a "_resend_" prefix carries progress JSON
            if (reply != null && reply.endsWith("_ok_")) {
                LogUtils.log("fjlwjfljef", "receive ok from server..............");
                // Everything is closed before acting on the reply, so the single reply line is the
                // only data used.
                socketWriter.close();
                replyReader.close();
                close();
                // Any "_ok_" reply containing "low_mem_" ends the run without starting anything.
                if (reply.contains("low_mem_")) return;
                if (reply.startsWith("_resend_")) {
                    // Drops the 8-character "_resend_" prefix; the next line drops the trailing
                    // "_ok_", so "_resend_{...}_ok_" yields "{...}".
                    String data = reply.substring(8);
                    applyResendProgress(data.substring(0, data.length() - 4));
                    return;
                }
                // For example "g42_ok_" yields group id "g42".
                startGroup(reply.substring(0, reply.length() - 4), true);
            } else {
                LogUtils.log("fjlwjfljef", "" + reply);
                // Any other reply, including null at end of stream, just closes the socket.
                StreamUtils.closeQuietly(socket);
            }
        } catch (IOException e) {
            e.printStackTrace();
            StreamUtils.closeQuietly(socket);
        }
    }

    private void startGroup(String groupId, boolean resetProgress) throws IOException {
        TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
        // An unknown group id means nothing is sent.
        if (group == null) {
            close();
            return;
        }
        // True for a fresh send so every task restarts at zero; false on resend keeps the restored
        // offsets.
        if (resetProgress) {
            for (Task task : group.getTasks()) {
                task.setDownloaded(0L);
            }
        }
        // Each control port maps to its own data port
        service.startService(new Intent(service, Server.class)
                .setAction("send_group")
                .putExtra("groupId", groupId)
                .putExtra("port", port == 35561 ? 35541 : 35542)
                .putExtra("host", host));
    }

    /**
     * Expects {"groupId":..., "list":[{"id","current","size"}]}; a missing key or bad JSON throws
     * JSONException, which is printed, and no group starts.
     */
    private void applyResendProgress(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String groupId = json.getString("groupId");
            TaskGroup group = TaskTracker.getInstance().findGroup(groupId);
            if (group != null) {
                ArrayList<Task> tasks = group.getTasks();
                JSONArray list = json.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject temp = list.getJSONObject(i);
                    String taskId = temp.getString("id");
                    long current = temp.getLong("current");
                    long size = temp.getLong("size");
                    for (int j = 0; j < tasks.size(); j++) {
                        Task task = tasks.get(j);
                        // Every task with a matching id is updated; tasks absent from the list
                        // keep their current values.
                        if (task.getTaskId().equals(taskId)) {
                            task.setDownloaded(current);
                            task.setTotalSize(size);
                        }
                    }
                }
                startGroup(groupId, false);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

}
