package xyz.alsanex.sharesdk.sockets;

import android.util.Log;

import java.util.ArrayList;

/**
 * Fans incoming text commands out to registered listeners through two static registries.
 * CommandReceiverTask feeds commandRegistry, and the static register and unregister methods act
 * only on that registry. Each registry keeps a history of commands and a callback list, each
 * guarded by its own lock.
 */
public class CommandDispatcher {

    public static CommandRegistry commandRegistry = new CommandRegistry();
    public static CommandRegistry outboundRegistry = new CommandRegistry();

    public static void registerCallback(CommandCallback callback) {
        commandRegistry.addCallback(callback);
    }

    public static void unregisterCallback(CommandCallback callback) {
        commandRegistry.removeCallback(callback);
    }


    public static class CommandRegistry {
        private ArrayList<String> history = new ArrayList<>();
        private ArrayList<CommandCallback> callbacks = new ArrayList<>();
        private final Object callbackLock = new Object();
        private final Object historyLock = new Object();

        /**
         * The command is recorded before callbacks run, and callbacks run on the caller's thread
         * while callbackLock is held.
         */
        public void dispatchCommand(String msg) {
            synchronized (historyLock) {
                history.add(msg);
            }
            notifyCallbacks(msg);
            Log.i("commands_received_", "receive cmd: " + msg);
        }

        private void notifyCallbacks(String msg) {
            synchronized (callbackLock) {
                // A callback must not add or remove callbacks inside onCommandReceived. The lock
                // is reentrant, so the list would change during this loop and throw
                // ConcurrentModificationException.
                for (CommandCallback callback : callbacks) {
                    callback.onCommandReceived(msg);
                }
            }
        }

        public void addCallback(CommandCallback callback) {
            synchronized (callbackLock) {
                callbacks.add(callback);
            }
        }

        public void removeCallback(CommandCallback callback) {
            synchronized (callbackLock) {
                callbacks.remove(callback);
            }
        }
    }


}
