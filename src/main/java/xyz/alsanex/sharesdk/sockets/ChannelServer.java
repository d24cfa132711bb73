/*
 * Runs a blocking TCP accept loop on one port and hands each accepted connection to a new
 * SocketFileTransfer on its own thread, passing itself so the transfer can reach the session
 * methods. Sessions live in a static map keyed by string id, so every ChannelServer instance
 * shares them. close stops accepting by closing the listening channel, then closes and forgets
 * every session.
 */
package xyz.alsanex.sharesdk.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import app.transfer.StreamUtils;

import xyz.alsanex.sharesdk.TaskScheduler;

public class ChannelServer extends SocketWorker {
    private int port;
    /**
     * Static, so addSession, removeSession and close all act on one map across instances; adding a
     * second worker under an existing id replaces the earlier one without closing it.
     */
    private static final HashMap<String, SocketWorker> sessions = new HashMap<>();
    private ServerSocketChannel serverChannel;

    public void addSession(String id, SocketWorker worker) {
        sessions.put(id, worker);
    }

    public SocketWorker getSession(String id) {
        return sessions.get(id);
    }

    public void removeSession(String id, boolean isCancelled) {
        SocketWorker worker = getSession(id);
        // The flag is set before the close, so it is already in place when the worker's connection
        // shuts.
        if (worker instanceof SocketFileTransfer) {
            ((SocketFileTransfer) worker).setCancelled(isCancelled);
        }
        StreamUtils.closeQuietly(worker);
        sessions.remove(id);
    }

    public ChannelServer(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        serverChannel = null;
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setReuseAddress(true);
            serverChannel.socket().bind(new InetSocketAddress(port));
            serverChannel.configureBlocking(true);
        } catch (IOException e) {
            e.printStackTrace();
            // An unbound channel would never accept; closing it ends the loop below.
            StreamUtils.closeQuietly(serverChannel);
        }
        while (serverChannel != null && serverChannel.isOpen()) {
            try {
                if (serverChannel.socket().isBound()) {
                    SocketChannel channel = serverChannel.accept();
                    // Accept runs blocking, but each client channel is switched to non-blocking
                    // before it is handed on.
                    channel.configureBlocking(false);
                    channel.socket().setTcpNoDelay(true);
                    TaskScheduler.getInstance().runOnNewThread(new SocketFileTransfer(channel, this));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (serverChannel != null) serverChannel.close();
        for (Map.Entry<String, SocketWorker> entry : sessions.entrySet()) {
            StreamUtils.closeQuietly(entry.getValue());
        }
        sessions.clear();
    }
}
