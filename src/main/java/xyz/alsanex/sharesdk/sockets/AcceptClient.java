/*
 * Connects as a client to a peer on a fixed port, sends a payload framed with "_end_", and waits
 * for a JSON reply framed with "_ok_". The reply is parsed into a UserInfo and broadcast locally
 * as "get_user_info". After that, the given Server is told to start its AP and command servers,
 * and "connect_success" is broadcast. run() performs the whole exchange on the calling thread, and
 * close() lets another thread end it by closing the socket.
 */
package xyz.alsanex.sharesdk.sockets;

import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.LogUtils;
import app.transfer.StreamUtils;

import xyz.alsanex.sharesdk.App2;

public class AcceptClient extends SocketWorker {

    private String host;
    private Socket socket;
    private int retryCount;
    private String payload;
    private Server server;

    public AcceptClient(String host, String payload, Server server) {
        this.host = host;
        this.payload = payload;
        this.server = server;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        // Each failed attempt closes its socket, waits one second and retries with a new Socket.
        // Counts 1 to 3 continue and 4 stops the loop, so at most four attempts are made.
        do {
            try {
                try {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    // With the 15-second read timeout, a silent peer ends the reply loop below
                    // with an IOException instead of blocking indefinitely.
                    socket.setSoTimeout(1000 * 15);
                    Log.i("jfpwejf", "run: " + host);
                    socket.connect(new InetSocketAddress(host, 45312));
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    retryCount++;
                    socket.close();
                    SystemClock.sleep(1000);
                }
            } catch (IOException e2) {
                // closing the failed socket itself failed: report that no peer info is available
                LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("get_user_info")
                        .putExtra("info", (Parcelable) null));
                e2.printStackTrace();
            } catch (RuntimeException | Error e) {
                StreamUtils.closeQuietly(socket);
                throw e;
            }
        } while (retryCount <= 3);

        Log.i("jfpwejf", "run: " + retryCount);

        // Reached only after four failures; the null "info" extra tells listeners that no peer
        // data arrived.
        if (retryCount > 3) {
            LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("get_user_info")
                    .putExtra("info", (Parcelable) null));
            return;
        }

        BufferedOutputStream os = null;
        BufferedInputStream is = null;

        try {
            os = new BufferedOutputStream(socket.getOutputStream());
            os.write((payload + "_end_").getBytes());
            os.flush();
            // Half-closing the output signals end of stream to the peer, while the input side
            // stays open for its reply.
            socket.shutdownOutput();

            is = new BufferedInputStream(socket.getInputStream());
            byte[] buff = new byte[1024];
            int count = 0;
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Reads until the peer closes or the collected text ends with "_ok_". The whole buffer
            // is decoded again after each chunk, so a marker split across two reads is still
            // found.
            while ((count = is.read(buff)) != -1) {
                received.write(buff, 0, count);
                if (received.toString().endsWith("_ok_")) break;
            }
            // An empty reply sends no broadcast at all. A non-empty reply without "_ok_" is only
            // logged, yet it still leads to "connect_success".
            if (received.size() > 0) {
                String info = received.toString();
                if (info.endsWith("_ok_")) {
                    info = info.substring(0, info.length() - "_ok_".length());
                    // userInfo is null when the JSON is malformed. It is still broadcast, and the
                    // servers are still started.
                    UserInfo userInfo = parseUserInfo(info);
                    LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("get_user_info")
                            .putExtra("info", userInfo));
                    server.startApServer(35542, 35562);
                    server.openCmdServer(55235);
                    if (userInfo == null) {
                        LogUtils.log("fjlxjfljdlsf", "info: " + userInfo);
                    }
                } else {
                    LogUtils.log("fjlxjfljdlsf", "info: " + info);
                }
                os.close();
                is.close();
                LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("connect_success"));
                StreamUtils.closeQuietly(socket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the socket is closed here even after the close in the success
            // branch.
            StreamUtils.closeQuietly(socket);
        }
    }

    /**
     * Required keys are userName, avatar, versionName and versionCode. "ip" may be absent (giving
     * null) and "type" defaults to 0. A missing required key or a wrong type yields null instead
     * of throwing.
     */
    private UserInfo parseUserInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            return new UserInfo(
                    jsonObject.getString("userName"),
                    jsonObject.getInt("avatar"),
                    jsonObject.has("ip") ? jsonObject.getString("ip") : null,
                    jsonObject.getString("versionName"),
                    jsonObject.getInt("versionCode"),
                    jsonObject.has("type") ? jsonObject.getInt("type") : 0
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
