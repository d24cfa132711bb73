/*
 * Drives a Wi-Fi connection to a Device's network and tells registered listeners how the attempt
 * ended. connect() hands the work to WifiConnector on a background thread and sets connecting; the
 * broadcast receiver registered in the constructor watches network-state changes while that flag
 * is set. A CONNECTED event on the target network schedules a check 3 s later, while one on
 * another network triggers reconnect() up to a retry limit. Either notify method clears
 * connecting, so the receiver stops reacting until the next connect(). unregister() must be called
 * to release the receiver.
 */
package app.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.info.Device;

import java.util.ArrayList;
import java.util.List;

public class WifiConnectionMonitor {
    private WifiStateReceiver receiver;
    private Context context;

    public Device device;

    private List<WifiConnectionListener> listeners = new ArrayList<>();
    public WifiManager wifiManager;
    public boolean paused;

    /**
     * Events arrive from construction on, but the receiver ignores them until connect() sets
     * connecting.
     */
    public WifiConnectionMonitor(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        receiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Written by connect() and both notify methods and read by the receiver; true means an attempt
     * is in progress.
     */
    public boolean connecting;
    public void connect(Device device){
        // Clearing paused lets CONNECTED events count again after a pause().
        paused = false;
        this.device = device;
        this.connecting = true;
        // connecting is already true before the background connect starts, so broadcasts it causes
        // are handled.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                WifiConnector.connect(wifiManager, device, WifiConnectionMonitor.this);
            }
        });
    }

    /**
     * While paused the receiver skips CONNECTED events, so neither verification nor reconnect
     * starts; connecting stays set.
     */
    public void pause(){
        paused = true;
    }

    /**
     * Reuses the last device given to connect(), which also clears paused.
     */
    public void reconnect(){
        connect(device);
    }

    /**
     * A second call does nothing because both fields are nulled after the first
     * unregisterReceiver().
     */
    public void unregister() {
        if(receiver != null && context != null){
            context.unregisterReceiver(receiver);
            receiver = null;
            context = null;
        }
    }

    /**
     * Re-checks 3 s later. Any connection info ends the attempt with
     * notifyDisconnected(); none starts connect() again.
     */
    public void verifyConnection() {
        // Runs after a fixed 3000 ms; device is read when it fires, so a newer connect() in
        // between changes which device is reported.
        App.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    if (!wifiInfo.getSSID().equals(device.getSsid())) {
                        String quotedSsid = "\"" + device.getSsid() + "\"";
                    }

                    Log.i("djfojweof", "reconnect: " + (wifiInfo != null ? wifiInfo.getSSID() : ""));
                    notifyDisconnected();
                } else {
                    Log.i("djfojweof", "reconnect: " + (wifiInfo != null ? wifiInfo.getSSID() : ""));
                    reconnect();
                }
            }
        }, 3000);
    }

    static class WifiStateReceiver extends BroadcastReceiver{
        private WifiConnectionMonitor monitor;
        /**
         * Belongs to the receiver, not to one attempt, so it carries over between connect() calls
         * and is reset only when the limit is hit.
         */
        private int retryCount;

        public WifiStateReceiver(WifiConnectionMonitor monitor){
            this.monitor = monitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Only EXTRA_NETWORK_INFO with state CONNECTED is acted on; other states and
                // broadcasts outside an attempt are ignored.
                if(monitor.connecting){
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        NetworkInfo.State state = networkInfo.getState();
                        if (state == NetworkInfo.State.CONNECTED) {
                            WifiInfo wifiInfo = monitor.wifiManager.getConnectionInfo();
                            if (wifiInfo != null && !monitor.paused) {
                                Log.i("djfojweof", "current: " + wifiInfo.getSSID());
                                // On the target network the outcome is decided by
                                // verifyConnection() 3 s later, not here.
                                if(WifiConnector.isTargetNetwork(wifiInfo.getSSID())) {
                                    monitor.verifyConnection();
                                } else{
                                    // Trace: retryCount values 0 through 8 each call reconnect(),
                                    // nine in all; the tenth CONNECTED event on another network
                                    // resets it to 0 and calls notifyConnected().
                                    if(retryCount <= 8){
                                        monitor.reconnect();
                                        retryCount++;
                                    } else{
                                        retryCount = 0;
                                        monitor.notifyConnected();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void addListener(WifiConnectionListener listener){
        listeners.add(listener);
    }

    public void removeListener(WifiConnectionListener listener){
        listeners.remove(listener);
    }

    /**
     * With any listener registered, device must have been set by connect(); adding or removing a
     * listener inside a callback makes this for-each loop throw ConcurrentModificationException.
     */
    public void notifyConnected(){
        connecting = false;
        for(WifiConnectionListener listener : listeners){
            listener.onConnected(device.getSsid(), device.getAddress());
        }
    }

    public void notifyDisconnected(){
        connecting = false;
        for(WifiConnectionListener listener : listeners){
            listener.onDisconnected(device.getSsid(), device.getAddress());
        }
    }
}
