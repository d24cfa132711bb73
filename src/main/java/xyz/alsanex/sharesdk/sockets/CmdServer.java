package xyz.alsanex.sharesdk.sockets;

import java.net.Socket;

/**
 * Accepts peer commands (CmdClient) on port; each connection is handled by a CommandReceiverTask.
 */
public class CmdServer extends AcceptServer {

    public CmdServer(int port) {
        super(port);
    }

    @Override
    protected Runnable createHandler(Socket socket) {
        return new CommandReceiverTask(socket);
    }
}
