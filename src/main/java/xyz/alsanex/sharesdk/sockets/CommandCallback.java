package xyz.alsanex.sharesdk.sockets;

/**
 * Listener that receives each text command delivered through a CommandDispatcher registry.
 */
public interface CommandCallback {
    void onCommandReceived(String command);
}
