/*
 * Runs a HotspotController for the lifetime of the service. onCreate builds and starts it, each
 * start command's intent is passed to handleIntent, and onDestroy destroys it through
 * stopController.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class HotspotService extends Service {
    private ServerController controller;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new HotspotController(this);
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
        // The controller is torn down before super.onDestroy, so its cleanup runs while the
        // service is still fully alive.
        stopController();
        Log.i("jfpepkfep", "onDestroy: ");
        super.onDestroy();
    }

    private void stopController() {
        if (controller != null) {
            controller.destroy();
        }
    }
}
