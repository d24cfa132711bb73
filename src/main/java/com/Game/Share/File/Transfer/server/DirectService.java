/*
 * Runs a WifiP2pController for as long as the service lives. onCreate builds and starts it, every
 * start command passes its intent on to handleIntent, and onDestroy calls destroy after the base
 * teardown. Binding is refused by returning null.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DirectService extends Service {
    private ServerController controller;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new WifiP2pController(this);
        controller.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (controller != null) {
            controller.handleIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.destroy();
        }
    }
}
