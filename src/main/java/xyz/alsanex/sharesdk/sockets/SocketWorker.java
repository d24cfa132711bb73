/*
 * Base type for socket tasks that run on a thread and can be closed from another.
 */
package xyz.alsanex.sharesdk.sockets;

import java.io.Closeable;

public abstract  class SocketWorker implements Closeable , Runnable {
}
