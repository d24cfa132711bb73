/*
 * Waits for an exit_ok command from the socket layer and then shuts the transfer side down. It
 * stops the Server service, then either releases the Wi-Fi network on a background thread or stops
 * the hotspot or Wi-Fi Direct service, depending on the message and TransferModeConfig. Every path
 * ends in finishRestore, which stops NetworkStateRestorer and this service; a restore_state start
 * action goes straight there.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.Game.Share.File.Transfer.App;

import app.transfer.NetworkStateRestorer;
import app.transfer.TransferModeConfig;
import app.transfer.WifiHelper;

import xyz.alsanex.sharesdk.sockets.CommandDispatcher;
import xyz.alsanex.sharesdk.sockets.CommandCallback;
import xyz.alsanex.sharesdk.sockets.Server;

public class StateRestoreService extends Service implements CommandCallback {
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration here is paired with unregisterCallback in onDestroy, so commands arrive
        // only while the service exists.
        CommandDispatcher.registerCallback(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "restore_state".equals(intent.getAction())) {
            finishRestore();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void finishRestore() {
        NetworkStateRestorer.stop();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommandDispatcher.unregisterCallback(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCommandReceived(String msg) {
        Log.i("jfowejofe", "onCommandReceived: " + msg);
        // Messages not starting with exit_ok are ignored. For example, exit_ok_server stops the
        // Server and takes the network-release branch.
        if (msg.startsWith("exit_ok")) {
            stopServer();
            if (msg.contains("server")) {
                App.getInstance().runInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                // releaseNetwork finishes before finishRestore, both off the
                                // calling thread.
                                WifiHelper.getInstance().releaseNetwork();
                                finishRestore();
                            }
                        }
                );
            } else {
                // Normal mode means the hotspot path; otherwise the Wi-Fi Direct service is the
                // one to stop.
                if (TransferModeConfig.isNormalMode()) {
                    stopService(new Intent(this, HotspotService.class));
                    finishRestore();
                } else {
                    // this is p2p
                    stopService(new Intent(this, DirectService.class));
                    finishRestore();
                }
            }
        }
    }

    private void stopServer() {
        Log.i("fjowejfsjfl", "state restore: ");
        stopService(new Intent(this, Server.class));
    }

}
