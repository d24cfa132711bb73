package xyz.alsanex.sharesdk.sockets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import app.transfer.StreamUtils;

/**
 * Sends one command to the peer's CmdServer: writes cmd + "_end_", half-closes so the
 * CommandReceiverTask sees the end, then reads its "_ok_" reply and closes.
 */
public class CmdClient extends SocketWorker {
    private String host;
    private int port;
    private String cmd;
    private Socket socket;

    public CmdClient(String host, int port, String cmd) {
        this.host = host;
        this.port = port;
        this.cmd = cmd;
    }

    @Override
    public void run() {
        try {
            socket = new Socket(Proxy.NO_PROXY);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(15000);
            socket.connect(new InetSocketAddress(host, port), 15000);
            BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
            os.write((cmd + "_end_").getBytes());
            os.flush();
            socket.shutdownOutput();
            BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
            byte[] buffer = new byte[64];
            StringBuilder reply = new StringBuilder();
            int count;
            while ((count = is.read(buffer)) != -1) {
                reply.append(new String(buffer, 0, count));
            }
            if (!reply.toString().endsWith("_ok_")) {
                android.util.Log.i("CmdClient", "no _ok_ for command: " + cmd);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(socket);
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
