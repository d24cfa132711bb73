package xyz.alsanex.sharesdk.sockets;

import android.bluetooth.BluetoothServerSocket;

import app.transfer.SocketUtils;

public class BluetoothServerHolder {
    private static BluetoothServerSocket serverSocket;

    public BluetoothServerHolder() {

    }

    public static void setServerSocket(BluetoothServerSocket serverSocket) {
        BluetoothServerHolder.serverSocket = serverSocket;
    }

    public static void closeServerSocket() {
        if (serverSocket != null) {
            SocketUtils.closeQuietly(serverSocket);
            serverSocket = null;
        }
    }

    public static BluetoothServerSocket getServerSocket() {
        return serverSocket;
    }
}
