package com.Game.Share.File.Transfer.fragment.connect.receive;

import android.content.Context;

import app.transfer.DeviceScanner;

/**
 * Base for the receive modes. It holds the shared context, and the start, pause, resume and stop
 * overrides come from DeviceScanner.
 */
public abstract class ReceiveController implements DeviceScanner {
    protected Context context;

    public ReceiveController(Context context) {
        this.context = context;
    }

    public abstract void open();

    public abstract void stopService();

    public abstract void release();
}
