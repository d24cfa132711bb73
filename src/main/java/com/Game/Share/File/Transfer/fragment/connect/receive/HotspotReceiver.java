/*
 * Drives receiving over a hotspot that HotspotService and HotspotManager open, listening for
 * HotspotManager's open and close callbacks. start closes any existing hotspot and adds the
 * listener, then open requests a new hotspot with an SSID built from the saved name and profile. A
 * timer broadcasts error 11 if no open callback arrives within timeoutMillis. API 25 takes its own
 * path: the hotspot is opened directly with a null password, and error code 10 is broadcast right
 * away. release removes the listener and cancels the timer.
 */
package com.Game.Share.File.Transfer.fragment.connect.receive;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.server.HotspotService;

import app.transfer.HotspotManager;
import app.transfer.WifiHelper;
import app.transfer.PrefsHelper;
import app.transfer.ServiceStarter;
import app.transfer.AppSettingsUtil;
import app.transfer.ReceiverListener;
import app.transfer.DeviceNameParser;

public class HotspotReceiver extends ReceiveController implements ReceiverListener {

    private boolean released;
    /**
     * Bound to the looper of the constructing thread; its only work is the timeout runnable.
     */
    public Handler handler = new Handler();
    /**
     * Set when HotspotManager reports the hotspot open, and cleared after a later close has been
     * reported.
     */
    private boolean senderConnected;
    /**
     * 15 seconds between the open request and the failure broadcast.
     */
    private int timeoutMillis = 15000;
    private BroadcastReceiver btStateReceiver;

    public HotspotReceiver(Context context) {
        super(context);
    }

    @Override
    public void start() {
        released = false;
        // Before API 26, Wi-Fi is switched off and the service is asked to close its access point
        // before a new one is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WifiHelper.getInstance().disableWifi();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            new ServiceStarter().startService(context, new Intent(context, HotspotService.class).setAction("transfer.close_ap"));
        }
        HotspotManager.getInstance().closeHotspot();
        HotspotManager.getInstance().addListener(this);
        // The Bluetooth receiver exists only on API 26 and above; otherwise the field stays null
        // and release skips it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (state == BluetoothAdapter.STATE_OFF) {
                            LocalBroadcastManager.getInstance(c.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_bt_closed"));
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            LocalBroadcastManager.getInstance(c.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_bt_opened"));
                        }
                    }
                }
            };
            context.registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppSettingsUtil.resetState();
        }
        // Wi-Fi is switched off on every version before the hotspot is requested.
        WifiHelper.getInstance().disableWifi();
        openHotspot();
    }

    public void openHotspot() {
        if (isApi25()) {
            WifiHelper.getInstance().disableWifi();
            // On API 25 the hotspot opens without a password, and the service is then started with
            // no action.
            HotspotManager.getInstance().openHotspot(DeviceNameParser.buildSsid(PrefsHelper.getString("user_name", Build.MODEL), PrefsHelper.getInt("profile", 0)), null);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_failed").putExtra("extra_err_code", 10));
            new ServiceStarter().startService(context, new Intent(context, HotspotService.class));
            scheduleTimeout();
            return;
        }
        // On the other versions the service itself opens the access point, with the SSID passed as
        // an extra.
        new ServiceStarter().startService(context, new Intent(context, HotspotService.class).setAction("transfer.open_ap").putExtra("ssid", DeviceNameParser.buildSsid(PrefsHelper.getString("user_name", Build.MODEL), PrefsHelper.getInt("profile", 0))));
        scheduleTimeout();
    }

    private void scheduleTimeout() {
        // Clearing pending callbacks first keeps a single timer, so each open restarts the full 15
        // seconds.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                // Fires only when no open callback cancelled the timer. For example, an open at
                // t=0 with no callback by 15000 ms sends error 11.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_failed").putExtra("extra_err_code", 11));
            }
        }, timeoutMillis);
    }

    private void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void stopService() {
        context.stopService(new Intent(context, HotspotService.class));
    }

    @Override
    public void release() {
        // The flag makes repeat calls from stop and resume do nothing; start resets it.
        if (released) return;
        released = true;
        if (btStateReceiver != null) {
            context.unregisterReceiver(btStateReceiver);
            btStateReceiver = null;
        }
        // The timer is cancelled so that no failure broadcast follows a release.
        cancelTimeout();
        HotspotManager.getInstance().removeListener(this);
        HotspotManager.getInstance().release();
    }

    @Override
    public void onReceiverClosed() {
        // A close reported before any open sends nothing; only a close after a reported open is
        // treated as a failure.
        if (senderConnected) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_failed").putExtra("extra_err_code", 11));
            cancelTimeout();
            senderConnected = false;
        }
    }

    @Override
    public void onReceiverOpened(String ssid, String password) {
        senderConnected = true;
        // Cancels the pending timeout before broadcasting success, so no error 11 follows.
        cancelTimeout();
        ReceiverInfo info = new ReceiverInfo();
        // On API 25 the name is rebuilt from preferences and the password is null, matching what
        // openHotspot passed; otherwise both come from HotspotManager.
        info.name = isApi25() ? DeviceNameParser.buildSsid(PrefsHelper.getString("user_name", Build.MODEL), PrefsHelper.getInt("profile", 0)) : ssid;
        info.password = isApi25() ? null : password;
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshot.inshare.receiver_opened").putExtra("extra_receiver_info", info));
    }

    private boolean isApi25() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }
}
