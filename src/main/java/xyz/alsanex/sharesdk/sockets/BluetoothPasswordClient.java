/*
 * Connects to a given Bluetooth device over an insecure RFCOMM socket, reads one message as a
 * password and broadcasts it locally as "connect_bt_pwd" with a "result" extra. On success the
 * received text is broadcast. Connect failures, read failures and an immediate end of stream
 * broadcast an empty string instead. Must run off the main thread, since connect() and read()
 * block.
 */
package xyz.alsanex.sharesdk.sockets;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.UUID;

import app.transfer.StreamUtils;

import xyz.alsanex.sharesdk.App2;

public class BluetoothPasswordClient implements Runnable {
    private BluetoothDevice bluetoothDevice;

    public BluetoothPasswordClient(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public void run() {
        BluetoothSocket socket;
        BufferedInputStream bio = null;
        try {
            socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            boolean connected = false;
            int retryCount = 0;
            // Makes at most three connect attempts. Each failed socket is closed and a new one is
            // created for the next try, so after the third failure the socket closed below is a
            // fresh, unconnected one.
            do {
                try {
                    socket.connect();
                    connected = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    StreamUtils.closeQuietly(socket);
                    socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
                retryCount++;
            } while (retryCount < 3);
            if (!connected) {
                LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                        .putExtra("result", ""));
                StreamUtils.closeQuietly(bio);
                StreamUtils.closeQuietly(socket);
                return;
            }
            bio = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                    .putExtra("result", ""));
            StreamUtils.closeQuietly(bio);
            Log.i("pwd_pwd_", "" + "");
            return;
        }
        try {
            byte[] buff = new byte[1024];
            int count = 0;
            // Only the first read is used, so the password is whatever that read returns: at most
            // 1024 bytes, decoded with the platform default charset.
            if ((count = bio.read(buff)) != -1) {
                String pwd = new String(buff, 0, count);
                LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                        .putExtra("result", pwd));
                StreamUtils.closeQuietly(bio);
                StreamUtils.closeQuietly(socket);
                Log.i("pwd_pwd_", pwd + "");
                return;
            }
            // End of stream before any data is handled like a read error, so it also broadcasts an
            // empty result.
            throw new IOException("Socket closed!");
        } catch (IOException e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(App2.getContext()).sendBroadcast(new Intent("connect_bt_pwd")
                    .putExtra("result", ""));
            StreamUtils.closeQuietly(bio);
            StreamUtils.closeQuietly(socket);
            Log.i("pwd_pwd_", "" + "");
        } catch (Throwable t) {
            // any other failure ends the attempt without a result
        }
    }
}
