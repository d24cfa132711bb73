package xyz.alsanex.sharesdk.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.transfer.StreamUtils;

import xyz.alsanex.sharesdk.TaskScheduler;

/**
 * Handshake server on the fixed port 45312 that AcceptClient connects to; each connection is answered by a ServerHandlerTask.
 * CmdServer and MessageServer are the same accept loop on their own port with their own handler.
 */
public class AcceptServer extends SocketWorker {
    private int port;
    private ServerSocket serverSocket;
    private boolean closed;

    public AcceptServer() {
        this(45312);
    }

    protected AcceptServer(int port) {
        this.port = port;
    }

    /** The task that answers one accepted connection. */
    protected Runnable createHandler(Socket socket) {
        return new ServerHandlerTask(socket);
    }

    @Override
    public void run() {
        // Binding and close() exclude each other, so a close() that comes before the bind keeps
        // the port free instead of leaving a server nobody can close.
        synchronized (this) {
            if (closed) return;
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                e.printStackTrace();
                StreamUtils.closeQuietly(serverSocket);
                return;
            }
        }
        // The loop ends once close() closes the server socket.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                TaskScheduler.getInstance().runOnPool(createHandler(socket));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        if (serverSocket != null) serverSocket.close();
    }
}
