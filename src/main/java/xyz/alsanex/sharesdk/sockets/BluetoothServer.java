/*
 * Runs a Bluetooth RFCOMM listener that sends the current payload from BluetoothPayloadHolder to
 * each device that connects, then closes that connection. The server socket is published through
 * BluetoothServerHolder so it can be closed from outside. That makes accept() throw and ends the
 * loop through the outer catch. The loop also ends when a connection arrives while the payload is
 * null.
 */
package xyz.alsanex.sharesdk.sockets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BluetoothServer implements Runnable {

    @Override
    public void run() {
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            // Devices without Bluetooth have no default adapter, so no listener is started.
            if (defaultAdapter == null) return;
            BluetoothServerSocket serverSocket = defaultAdapter.listenUsingInsecureRfcommWithServiceRecord(defaultAdapter.getName(), UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            BluetoothServerHolder.setServerSocket(serverSocket);
            while (true) {
                BluetoothSocket socket = serverSocket.accept();
                if (BluetoothPayloadHolder.getInstance().getPayload() == null) {
                    socket.close();
                    serverSocket.close();
                    return;
                }
                try {
                    BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                    byte[] bytes = BluetoothPayloadHolder.getInstance().getPayload().getBytes();
                    out.write(bytes, 0, bytes.length);
                    out.flush();
                } catch (IOException clientError) {
                    clientError.printStackTrace();
                } finally {
                    // Each client socket is closed after one write, whether or not the write
                    // succeeded, so each connection receives the payload at most once.
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            BluetoothServerHolder.closeServerSocket();
        }

    }
}
