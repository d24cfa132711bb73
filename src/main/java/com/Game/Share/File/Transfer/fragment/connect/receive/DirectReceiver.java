/*
 * Drives receiving over a peer-to-peer link started by DirectService. start registers a local
 * receiver for DirectService's p2p status actions and a system receiver for Bluetooth state. open
 * resets the shared state and starts the service with the "transfer.p2p.open" action.
 * handleP2pStatus turns each status into the app's receiver_opened or receiver_failed broadcast.
 * release unregisters both receivers.
 */
package com.Game.Share.File.Transfer.fragment.connect.receive;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.server.DirectService;

import app.transfer.AppSettingsUtil;

public class DirectReceiver extends ReceiveController {

    /**
     * Registered with LocalBroadcastManager, so it only hears broadcasts sent within this process.
     */
    private BroadcastReceiver p2pStatusReceiver;
    /**
     * Registered on the given context rather than the application context, so release must
     * unregister it on that same context.
     */
    private BroadcastReceiver btStateReceiver;

    public DirectReceiver(Context context) {
        super(context);
    }

    @Override
    public void start() {
        p2pStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleP2pStatus(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("transfer.p2p.status.closed");
        filter.addAction("transfer.p2p.status.opened");
        filter.addAction("transfer.p2p.status.failed");
        filter.addAction("transfer.p2p.status.timeout");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(p2pStatusReceiver, filter);

        btStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        // Bluetooth changes are relayed as local broadcasts; the intermediate
                        // turning-on and turning-off states are ignored.
                        LocalBroadcastManager.getInstance(c.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_bt_closed"));
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        LocalBroadcastManager.getInstance(c.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_bt_opened"));
                    }
                }
            }
        };
        context.registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Nothing is paused; the receivers stay registered until release.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // A finishing activity is released here, in case stop is never reached.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            release();
        }
    }

    @Override
    public void stop() {
        release();
    }

    @Override
    public void open() {
        AppSettingsUtil.resetState();
        context.startService(new Intent(context, DirectService.class).setAction("transfer.p2p.open"));
    }

    /**
     * "opened" forwards the ReceiverInfo extra unchanged. closed, failed and timeout all become
     * error code 11, the same code HotspotReceiver sends on timeout. Any other action is ignored.
     */
    public void handleP2pStatus(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "transfer.p2p.status.opened":
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_opened").putExtra("extra_receiver_info", (ReceiverInfo) intent.getParcelableExtra("extra_receiver_info")));
                    break;
                case "transfer.p2p.status.closed":
                case "transfer.p2p.status.failed":
                case "transfer.p2p.status.timeout":
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_failed").putExtra("extra_err_code", 11));
                    break;
            }
        }
    }

    @Override
    public void stopService() {
        context.stopService(new Intent(context, DirectService.class));
    }

    @Override
    public void release() {
        // Each field is nulled after it is unregistered, so repeated releases do nothing; calling
        // start again registers fresh receivers.
        if (p2pStatusReceiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(p2pStatusReceiver);
            p2pStatusReceiver = null;
        }
        if (btStateReceiver != null) {
            context.unregisterReceiver(btStateReceiver);
            btStateReceiver = null;
        }
    }
}
