/*
 * Discovers nearby devices by scanning wifi networks again and again and turning matching network
 * names into Device objects, while also collecting Bluetooth devices from ACTION_FOUND broadcasts.
 * start registers two broadcast receivers. The state receiver starts a 3-second periodic wifi scan
 * on a Timer whenever wifi reports enabled, and startScan can start it directly. Each scan-results
 * broadcast rebuilds the device list, reports every match through onDeviceFound and calls
 * onDevicesUpdated only when the list differs from the previous one. disableWifi works with the
 * state receiver to switch wifi off and back on, which restarts the scan cycle.
 */
package app.transfer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.Game.Share.File.Transfer.info.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiBluetoothScanner implements DeviceScanner {

    public Context context;
    public DeviceScanListener scanListener;
    private FoundDeviceReceiver foundReceiver;
    /**
     * Grows by one entry for each found broadcast, so a device found twice is added twice; nothing
     * here clears it.
     */
    public List<BluetoothDevice> foundDevices = new ArrayList<>();
    private WifiScanReceiver wifiReceiver;
    private Timer scanTimer;
    private TimerTask scanTask;

    /**
     * Incremented on the timer thread once per scan request and not reset when scanning stops.
     */
    public int scanCount;

    public WifiManager wifiManager;
    /**
     * Set by disableWifi so that the next disabled broadcast turns wifi back on, and cleared at
     * that point so a disable made elsewhere is left alone.
     */
    public boolean wifiDisabledByApp;

    public WifiBluetoothScanner(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setScanListener(DeviceScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void disableWifi() {
        wifiManager.setWifiEnabled(false);
        wifiDisabledByApp = true;
    }

    public List<BluetoothDevice> getFoundDevices() {
        return foundDevices;
    }

    public void startScan() {
        schedulePeriodicScan();
    }

    /**
     * Cancels any earlier task and timer before creating new ones, so repeated wifi-enabled
     * broadcasts leave only one scan running. A new Timer is needed each time because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private void schedulePeriodicScan() {
        if (scanTask != null) {
            scanTask.cancel();
        }
        scanTask = new TimerTask() {
            @Override
            public void run() {
                wifiManager.startScan();
                scanCount++;

                LogUtils.log("jfoejwef", "" + scanCount);
            }
        };

        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = new Timer("wifi scan");
        // With delay 0 and period 3000 ms, scans are requested at 0 s, 3 s, 6 s and so on, and
        // fixed rate catches up if the timer thread falls behind.
        scanTimer.scheduleAtFixedRate(scanTask, 0, 3000);
    }

    @Override
    public void start() {
        // start must come before stop: stop unregisters both receivers, and unregistering a
        // receiver that was never registered throws.
        foundReceiver = new FoundDeviceReceiver();
        context.registerReceiver(foundReceiver, foundReceiver.filter);

        wifiReceiver = new WifiScanReceiver();
        context.registerReceiver(wifiReceiver, wifiReceiver.filter);
    }

    @Override
    public void stop() {
        context.unregisterReceiver(foundReceiver);
        context.unregisterReceiver(wifiReceiver);
        stopScanning();
    }

    /**
     * stop also calls this. The timer reference is kept after cancel, which schedulePeriodicScan
     * handles because it cancels before replacing the timer.
     */
    public void stopScanning() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }

        if (scanTimer != null) {
            scanTimer.cancel();
        }
    }

    /**
     * Scanning keeps running while paused, and only stop ends it.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    class FoundDeviceReceiver extends BroadcastReceiver {
        IntentFilter filter;

        FoundDeviceReceiver() {
            filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handleFoundIntent(intent);
        }

        private void handleFoundIntent(Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Parcelable parcelable = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra or one that is not a BluetoothDevice fails instanceof and is
                // ignored.
                if (parcelable instanceof BluetoothDevice) {
                    BluetoothDevice device = (BluetoothDevice) parcelable;
                    if (device != null) {
                        foundDevices.add(device);
                    }
                }
            }
        }
    }

    class WifiScanReceiver extends BroadcastReceiver {
        /**
         * The device list last passed to onDevicesUpdated; it stays null until the first change is
         * reported.
         */
        List<Device> lastResults;
        IntentFilter filter;
        /**
         * Separate from the outer field of the same name, though it comes from the same system
         * service.
         */
        private WifiManager wifiManager;

        WifiScanReceiver() {
            this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                onScanResults(context, intent);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                handleWifiStateChange(intent);
            }
        }

        private void handleWifiStateChange(Intent intent) {
            // -1 marks a missing extra and matches neither branch.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                // Wifi is turned back on only after a disable made by this class; the enabled
                // broadcast that follows reaches the branch below and restarts the periodic scan.
                if (wifiDisabledByApp) {
                    wifiDisabledByApp = false;
                    wifiManager.setWifiEnabled(true);
                }
            } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                startScan();
            }
        }

        private void onScanResults(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                processScanResults();
            }
        }

        private void processScanResults() {
            // Builds one Device for each matching SSID in the latest results, and onDeviceFound
            // fires for each match on every scan even when nothing has changed.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            boolean same = true;
            ArrayList<Device> list = new ArrayList<>();
            for (ScanResult result : scanResults) {
                Device device = createDevice(result.SSID);
                if (device != null) {
                    device.setCapabilities(result.capabilities);
                    device.setBssid(result.BSSID);

                    list.add(device);
                }
            }

            // Notify the listener only when the set of devices has changed
            if (lastResults != null && lastResults.size() == list.size()) {
                // The counts must match and every previous identifier must reappear, so previous
                // [A, B] against new [A, C] fails on B and triggers a notification. A null
                // lastResults, as on the first scan, always counts as a change, even for an empty
                // list.
                for (Device previous : lastResults) {
                    boolean exist = false;
                    for (Device device : list) {
                        if (TextUtils.equals(previous.getIdentifier(), device.getIdentifier())) {
                            exist = true;
                        }
                    }
                    if (!exist) {
                        same = false;
                        break;
                    }
                }
            } else {
                same = false;
            }

            if (!same) {
                // The stored list is replaced only on a change, so the next scan is compared with
                // the list from the last change.
                lastResults = list;
                if (scanListener != null) {
                    scanListener.onDevicesUpdated(list);
                }
            }
        }

        /**
         * Accepts an SSID in one of two ways: an SSID in either IpUtils format becomes a Device
         * that uses it for both values, and any other SSID takes its two parts from
         * DeviceNameParser. With no listener set, this returns null and the network is skipped.
         */
        private Device createDevice(String ssid) {
            // The regex matches a plain double-quote character, so every quote is removed and
            // "abc" becomes abc.
            String SSID = ssid.replaceAll("\\\"", "");
            if (IpUtils.matchesPrimaryFormat(SSID) || IpUtils.isIpAddress(SSID)) {
                if (scanListener == null) {
                    return null;
                }
                Device device = new Device(SSID, SSID);
                scanListener.onDeviceFound(device);
                return device;
            } else {
                // 如果此wifi为设备热点
                Pair<String, Integer> pair = DeviceNameParser.parse(SSID);
                Device device = null;
                if (pair != null && scanListener != null) {
                    device = new Device(pair.first, SSID, pair.second);
                    scanListener.onDeviceFound(device);
                }
                return device;
            }
        }
    }
}
