/*
 * Snapshots the device's Wi-Fi, hotspot and Bluetooth state when start() is called and puts it
 * back when stop() is called. A single static StateRecorder, built at class load, holds one
 * StateHandler per radio and runs record() or restore() on each in list order. Wi-Fi restore is
 * asynchronous: it polls on a main-looper Handler until the hotspot is off and retries enabling
 * Wi-Fi, while hotspot and Bluetooth restore act at once. start() must come before stop(); a
 * stop() without a prior start() does nothing.
 */
package app.transfer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.server.HotspotService;

import java.util.ArrayList;

public class NetworkStateRestorer {

    /**
     * Guards stop() so state is restored once per start(); a second start() before stop()
     * re-records and overwrites the earlier snapshot.
     */
    private static boolean active = false;
    /**
     * Created during class initialisation, and WifiState asks App.getContext() for the Wi-Fi
     * service, so that context must be available the first time this class is touched.
     */
    private static final StateRecorder stateRecorder = new StateRecorder();

    public static void start(){
        stateRecorder.recordAll();
        active = true;
    }

    public static void stop(){
        if(active) {
            stateRecorder.restoreAll();
            active = false;
        }
    }


    private interface StateHandler{
        void record();
        void restore();
    }

    /**
     * Records whether Wi-Fi was on; restore returns Wi-Fi to that on/off state, with retries
     * scheduled on the main looper.
     */
    private static class WifiState implements StateHandler{

        public boolean wasEnabled;
        public WifiManager wifiManager;
        public Handler handler;
        /**
         * Both counters are reset at the start of each restore, so each retry limit applies to one
         * restore.
         */
        public int connectAttempts;
        public int enableAttempts;

        public String savedSsid;

        WifiState(){
            wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Shared by the hotspot poll and the enable retries; each callback first clears every
            // pending message on it, so only one retry chain is alive at a time.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void record() {
            wasEnabled = wifiManager.isWifiEnabled();

            LogUtils.log("flwjelf", "record: " + wasEnabled);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // A null connection info leaves savedSsid null instead of throwing.
            savedSsid = wifiInfo == null ? null : wifiInfo.getSSID();
        }

        @Override
        public void restore() {
            LogUtils.log("flwjelf", "restore: " + wasEnabled);
            connectAttempts = 0;
            enableAttempts = 0;
            if(wasEnabled){
                if(!wifiManager.isWifiEnabled()){
                    // Wi-Fi is not enabled at once here; HotspotState.restore(), which runs right
                    // after this in restoreAll(), asks HotspotService to stop, and the poll waits
                    // for that.
                    if(HotspotManager.getInstance().isWifiApEnabled()){
                        // Poll until the hotspot is off, then turn Wi-Fi back on
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.removeCallbacksAndMessages(null);
                                // Trace: each re-post raises connectAttempts by one, so runs see 0
                                // through 10, at most 11 runs about 1 s apart; at 10 with the
                                // hotspot still on the chain ends and Wi-Fi stays off.
                                if(connectAttempts < 10){
                                    if(HotspotManager.getInstance().isWifiApEnabled()){
                                        handler.postDelayed(this, 1000);
                                        connectAttempts++;
                                    } else{
                                        enableAndConnectPrevious();
                                    }
                                }
                            }
                        }, 1000);
                    } else{
                        enableAndConnectPrevious();
                    }
                }
            } else{
                // Wi-Fi was off at start(), so it is switched off again if it has been turned on
                // since.
                if(wifiManager.isWifiEnabled()){
                    wifiManager.setWifiEnabled(false);
                }
            }
        }

        public void enableAndConnectPrevious(){
            // A false return starts a retry chain; a true return ends here with no further check.
            boolean result = wifiManager.setWifiEnabled(true);
            LogUtils.log("flwjelf", "enableAndConnectPrevious: " + result);
            if(!result){
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first drops any other pending chain before this one re-posts
                        // itself.
                        handler.removeCallbacksAndMessages(null);

                        boolean enabled = wifiManager.setWifiEnabled(true);
                        if(!enabled){
                            // Runs see enableAttempts 0 through 5: up to six retries 1 s apart
                            // after the first call, seven setWifiEnabled calls in all, then the
                            // chain stops.
                            if(enableAttempts < 5){
                                LogUtils.log("flwjelf", "enableAndConnectPrevious try count: " + enableAttempts);
                                handler.postDelayed(this, 1000);
                                enableAttempts++;
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    private static class BluetoothState implements StateHandler{

        public boolean wasEnabled;
        public String savedName;

        @Override
        public void record() {
            // A null adapter is recorded as disabled; the name is kept only when the adapter was
            // on.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            wasEnabled = btAdapter != null && btAdapter.isEnabled();
            savedName = wasEnabled ? btAdapter.getName() : null;
        }

        @Override
        public void restore() {
            // The adapter was on at start(), so it is switched back on if needed and the recorded
            // name is set.
            if(wasEnabled){
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if(!(btAdapter != null && btAdapter.isEnabled())){
                    btAdapter.enable();
                }
                if(savedName != null){
                    btAdapter.setName(savedName);
                }
            } else{
                // It was off at start(), so an adapter that is on now is disabled again.
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if((btAdapter != null && btAdapter.isEnabled())){
                    if(savedName != null){
                        btAdapter.setName(savedName);
                    }
                    btAdapter.disable();
                }
            }
        }
    }

    private static class HotspotState implements StateHandler{
        @Override
        public void record() {

        }

        @Override
        public void restore() {
            // Nothing is recorded, so restore stops HotspotService whenever the access point is
            // on, whatever its state at start().
            if(HotspotManager.getInstance().isWifiApEnabled()){
                Context context = App.getContext();
                Intent intent = new Intent(context, HotspotService.class);
                context.stopService(intent);
            }

        }
    }

    private static class StateRecorder{
        private final ArrayList<StateHandler> handlers = new ArrayList<>();

        StateRecorder(){
            // List order is restore order: Wi-Fi goes first so its hotspot poll is scheduled
            // before the hotspot is stopped, and Bluetooth goes last.
            handlers.add(new WifiState());
            handlers.add(new HotspotState());
            handlers.add(new BluetoothState());
        }

        public void recordAll(){
            for(StateHandler handler : handlers){
                handler.record();
            }
        }

        /**
         * Each restore runs on the caller's thread; only Wi-Fi's follow-up work is deferred to the
         * main looper.
         */
        public void restoreAll(){
            for(StateHandler handler : handlers){
                handler.restore();
            }
        }
    }
}
