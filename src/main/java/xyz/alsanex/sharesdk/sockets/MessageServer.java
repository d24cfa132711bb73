package xyz.alsanex.sharesdk.sockets;

import java.net.Socket;

/**
 * Accepts list headers (SocketGroupSender) on port; each connection is handled by a TaskSyncHandlerTask.
 */
public class MessageServer extends AcceptServer {

    public MessageServer(int port) {
        super(port);
    }

    @Override
    protected Runnable createHandler(Socket socket) {
        return new TaskSyncHandlerTask(socket);
    }
}
