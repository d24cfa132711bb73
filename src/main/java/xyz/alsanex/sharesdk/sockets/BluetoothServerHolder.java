/*
 * Static slot for the Bluetooth server socket, so it can be closed from a thread other than the
 * one blocked in accept().
 */
package xyz.alsanex.sharesdk.sockets;

import android.bluetooth.BluetoothServerSocket;

import app.transfer.StreamUtils;

public class BluetoothServerHolder {
    private static BluetoothServerSocket serverSocket;

    public BluetoothServerHolder() {

    }

    public static void setServerSocket(BluetoothServerSocket serverSocket) {
        BluetoothServerHolder.serverSocket = serverSocket;
    }

    /**
     * Clearing the field after closing makes repeated calls do nothing.
     */
    public static void closeServerSocket() {
        if (serverSocket != null) {
            StreamUtils.closeQuietly(serverSocket);
            serverSocket = null;
        }
    }

    public static BluetoothServerSocket getServerSocket() {
        return serverSocket;
    }
}
