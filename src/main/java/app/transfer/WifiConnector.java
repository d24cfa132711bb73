package app.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.info.Device;

/**
 * Joins the receiver's network (ssid, password, encryption of the Device) and remembers it, so the
 * WifiConnectionMonitor can tell when the device is on it. Where the platform refuses an app's
 * network configuration (Android 10+), the network is requested with a WifiNetworkSpecifier and
 * the process is bound to it.
 */
public class WifiConnector {
    private static final String TAG = "WifiConnector";
    /** The key HotspotController gives the receiver's AP before Android 8 (a WPA2-PSK device with no password). */
    private static final String APP_HOTSPOT_KEY = "ir6N3Op3u4L9Wf";
    private static volatile String targetSsid;
    private static ConnectivityManager.NetworkCallback networkCallback;

    public static void connect(WifiManager wifiManager, Device device, WifiConnectionMonitor monitor) {
        String ssid = device.getSsid();
        String password = device.getPassword();
        if ((TextUtils.isEmpty(password) || "null".equals(password)) && "WPA2-PSK".equals(device.getEncryption())) {
            password = APP_HOTSPOT_KEY;
        }
        targetSsid = ssid;
        if (ssid == null) return;
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        boolean secured = !TextUtils.isEmpty(password) && !"null".equals(password);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (secured) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int netId = -1;
        try {
            netId = wifiManager.addNetwork(config);
        } catch (RuntimeException e) {
            Log.w(TAG, "addNetwork", e);
        }
        if (netId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork(ssid, secured ? password : null);
        }
    }

    private static void requestNetwork(String ssid, String password) {
        final ConnectivityManager cm = (ConnectivityManager) App.getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (password != null) spec.setWpa2Passphrase(password);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec.build())
                .build();
        synchronized (WifiConnector.class) {
            if (networkCallback != null) {
                try {
                    cm.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ignored) {
                }
            }
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    cm.bindProcessToNetwork(network);
                }

                @Override
                public void onLost(Network network) {
                    if (network.equals(cm.getBoundNetworkForProcess())) {
                        cm.bindProcessToNetwork(null);
                    }
                    synchronized (WifiConnector.class) {
                        if (networkCallback == this) {
                            try {
                                cm.unregisterNetworkCallback(this);
                            } catch (RuntimeException ignored) {
                            }
                            networkCallback = null;
                        }
                    }
                }
            };
            try {
                cm.requestNetwork(request, networkCallback);
            } catch (RuntimeException e) {
                Log.w(TAG, "requestNetwork", e);
            }
        }
    }

    /** Whether the SSID WifiInfo reports (quoted or not) is the network connect() was asked to join. */
    public static boolean isTargetNetwork(String connectedSsid) {
        String target = targetSsid;
        if (target == null || connectedSsid == null) return false;
        return connectedSsid.equals(target) || connectedSsid.equals("\"" + target + "\"");
    }
}
