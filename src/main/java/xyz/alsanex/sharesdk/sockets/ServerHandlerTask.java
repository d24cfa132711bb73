package xyz.alsanex.sharesdk.sockets;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.DeviceUtils;
import app.transfer.LogUtils;
import app.transfer.PrefsHelper;

import xyz.alsanex.sharesdk.App2;

/**
 * Serves the responding side of the handshake, using the same framing as AcceptClient. It reads a
 * peer's UserInfo JSON ending in "_end_", broadcasts it as "get_user_info", stores an address
 * under "myIp", and replies with this device's info followed by "_ok_". Any non-empty request gets
 * the reply and a "connect_success" broadcast, even when it lacked the marker or failed to parse.
 * The socket is closed when run() ends.
 */
public class ServerHandlerTask extends SocketWorker {
    private Socket socket;

    public ServerHandlerTask(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        try {

            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            byte[] buff = new byte[1024];
            BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
            int count = 0;
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // Stops at "_end_" or end of stream. All bytes are decoded again on each pass, so a
            // marker split across reads is still caught.
            while ((count = is.read(buff)) != -1) {
                received.write(buff, 0, count);
                if (new String(received.toByteArray()).endsWith("_end_")) break;
            }
            if (received.size() > 0) {
                String info = new String(received.toByteArray());
                int type = 0;
                if (info.endsWith("_end_")) {
                    info = info.substring(0, info.length() - "_end_".length());
                    UserInfo userInfo = parseUserInfo(info);
                    // An unparsable request falls back to type 0, and that type is echoed back in
                    // the reply.
                    type = userInfo != null ? userInfo.getType() : 0;
                    LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("get_user_info")
                            .putExtra("info", userInfo));
                    if (userInfo != null) {
                        // For type 1, the remote address seen on the socket is stored. Any other
                        // type stores the ip the peer reported in its JSON.
                        PrefsHelper.putString("myIp", type == 1 ? socket.getInetAddress().getHostAddress() : userInfo.getUserIp());
                        LogUtils.log("accepted_ip", userInfo.getUserIp());
                    }
                }

                BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());

                os.write((UserInfo.buildInfoJson(DeviceUtils.getDeviceName(), type) + "_ok_").getBytes());
                os.flush();
                // Half-closing the output tells the peer the reply is complete, while the socket
                // stays open until finally.
                socket.shutdownOutput();

                LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("connect_success"));

            }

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
     * Unlike AcceptClient's parser, "ip" is required here. Only "type" is optional and defaults to
     * 0. Missing or mistyped keys give null.
     */
    private UserInfo parseUserInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            return new UserInfo(
                    jsonObject.getString("userName"),
                    jsonObject.getInt("avatar"),
                    jsonObject.getString("ip"),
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
