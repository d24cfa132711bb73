/*
 * Runs the receiving side over Wi-Fi Direct. open() starts DirectService with the p2p open action,
 * and the service reports back through local status broadcasts that start() listens for. An opened
 * status re-broadcasts the ReceiverInfo as receiver_opened, stores it as connection info and
 * notifies the callback. Closed, failed and timeout all mark the connector failed, send
 * receiver_failed with error code 11 and clear the info. start() must run before open() so the
 * status receiver is in place; stop(), or resume() on a finishing Activity, unregisters both
 * receivers.
 */
package app.transfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiverInfo;
import com.Game.Share.File.Transfer.server.DirectService;

public class P2pConnector extends BaseConnector {
    private BroadcastReceiver wifiStateReceiver;
    private BroadcastReceiver p2pStatusReceiver;
    /**
     * Backs isClosed(). Any closed, failed or timeout status sets it, and the next opened status
     * clears it.
     */
    private boolean failed;
    private boolean wifiWaiting;
    /**
     * Keeps unregisterReceivers from unregistering twice, which Context.unregisterReceiver rejects
     * with an exception.
     */
    private boolean receiversRegistered;

    public P2pConnector(Context context) {
        super(context);
    }

    public void handleP2pStatus(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        switch (action) {
            case "transfer.p2p.status.opened":
                // The same ReceiverInfo is re-sent under the receiver_opened action that
                // HotspotReceiverManager also uses, so both connectors report an open the same
                // way.
                ReceiverInfo info = intent.getParcelableExtra("extra_receiver_info");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_opened").putExtra("extra_receiver_info", info));
                failed = false;
                setConnectionInfo(info.name, info.password);
                notifyOpened();
                break;
            case "transfer.p2p.status.closed":
            // All three end states take one path with one error code.
            case "transfer.p2p.status.failed":
            case "transfer.p2p.status.timeout":
                failed = true;
                LocalBroadcastManager.getInstance(context.getApplicationContext())
                        .sendBroadcast(new Intent("com.inshot.inshare.receiver_failed")
                                .putExtra("extra_err_code", 11));
                notifyClosed();
                clearConnectionInfo();
                break;
        }
    }

    @Override
    public void start() {
        super.start();
        p2pStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handleP2pStatus(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("transfer.p2p.status.closed");
        filter.addAction("transfer.p2p.status.opened");
        filter.addAction("transfer.p2p.status.failed");
        filter.addAction("transfer.p2p.status.timeout");
        // Status arrives through LocalBroadcastManager, so this receiver sees only in-process
        // broadcasts.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(p2pStatusReceiver, filter);
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handleWifiState(intent);
            }
        };
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Wi-Fi state is a system broadcast, so this receiver is registered on the context rather
        // than locally, and unregisterReceivers must use that same context.
        context.registerReceiver(wifiStateReceiver, wifiFilter);
        receiversRegistered = true;
    }

    public void handleWifiState(Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // A missing state extra reads as 0, which is not WIFI_STATE_ENABLED, so nothing
            // changes.
            if (state != WifiManager.WIFI_STATE_DISABLED && state == WifiManager.WIFI_STATE_ENABLED && wifiWaiting) {
                wifiWaiting = false;
            }
        }
    }


    private void unregisterReceivers() {
        if (receiversRegistered) {
            receiversRegistered = false;
            if (wifiStateReceiver != null) {
                context.unregisterReceiver(wifiStateReceiver);
                wifiStateReceiver = null;
            }
            if (p2pStatusReceiver != null) {
                LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(p2pStatusReceiver);
                p2pStatusReceiver = null;
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        // Unregisters early when the host Activity is finishing, and the registered flag makes the
        // later stop() harmless.
        if (context instanceof Activity && ((Activity) context).isFinishing()) unregisterReceivers();
    }

    @Override
    public void stop() {
        super.stop();
        unregisterReceivers();
    }

    @Override
    public void open() {
        context.startService(new Intent(context, DirectService.class).setAction("transfer.p2p.open"));
    }

    @Override
    public boolean isClosed() {
        return failed;
    }
}
