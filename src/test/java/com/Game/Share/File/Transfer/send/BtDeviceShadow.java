package com.Game.Share.File.Transfer.send;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's Bluetooth device, keeping the RFCOMM client sockets the app opens so a test can be the radio link. */
@Implements(BluetoothDevice.class)
public class BtDeviceShadow extends ShadowBluetoothDevice {
    static final List<BluetoothSocket> clientSockets = new CopyOnWriteArrayList<>();

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        clientSockets.add(socket);
        return socket;
    }
}
