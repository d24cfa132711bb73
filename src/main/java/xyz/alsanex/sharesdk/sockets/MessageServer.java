package xyz.alsanex.sharesdk.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.transfer.StreamUtils;

import xyz.alsanex.sharesdk.TaskScheduler;

/**
 * Accepts list headers (SocketGroupSender) on port; each connection is handled by a TaskSyncHandlerTask.
 */
public class MessageServer extends SocketWorker {
    private int port;
    private ServerSocket serverSocket;

    public MessageServer(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            e.printStackTrace();
            StreamUtils.closeQuietly(serverSocket);
            return;
        }
        // The loop ends once close() closes the server socket.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                TaskScheduler.getInstance().runOnPool(new TaskSyncHandlerTask(socket));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) serverSocket.close();
    }
}
