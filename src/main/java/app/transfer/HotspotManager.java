package app.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.Game.Share.File.Transfer.App;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns this device's Wi-Fi access point. From Android 8 the AP is a local-only hotspot whose
 * reservation is kept here so it can be closed again; before that it is configured and enabled by
 * reflection. The AP coming up or going down (HotspotController's "transfer.ap.status.opened" /
 * "transfer.ap.status.closed" broadcasts) is passed on to the ReceiverListeners.
 */
public class HotspotManager {
    private static final String TAG = "HotspotManager";
    private static HotspotManager instance;

    private final List<ReceiverListener> listeners = new ArrayList<>();
    private BroadcastReceiver statusReceiver;
    private WifiManager.LocalOnlyHotspotReservation reservation;
    private String ssid;
    private String password;

    public static synchronized HotspotManager getInstance() {
        if (instance == null) {
            instance = new HotspotManager();
        }
        return instance;
    }

    private Context context() {
        return App.getContext();
    }

    private WifiManager wifiManager() {
        return (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Opens the AP the way this Android version allows. */
    public HotspotConfig getConfig() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new HotspotStarter() : new HotspotConfig();
    }

    /** Android 8+: the platform names the AP ("AndroidShare_NNNN") and picks its key. */
    public class HotspotStarter extends HotspotConfig {
        public void startLocalOnly(final WifiManager.LocalOnlyHotspotCallback callback) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            closeHotspot();
            try {
                wifiManager().startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation startedReservation) {
                        reservation = startedReservation;
                        WifiConfiguration config = startedReservation.getWifiConfiguration();
                        if (config != null) {
                            ssid = config.SSID;
                            password = config.preSharedKey;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ssid = startedReservation.getSoftApConfiguration().getSsid();
                            password = startedReservation.getSoftApConfiguration().getPassphrase();
                        }
                        callback.onStarted(startedReservation);
                    }

                    @Override
                    public void onStopped() {
                        reservation = null;
                        callback.onStopped();
                    }

                    @Override
                    public void onFailed(int reason) {
                        reservation = null;
                        callback.onFailed(reason);
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (RuntimeException e) {
                Log.w(TAG, "startLocalOnlyHotspot", e);
                callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC);
            }
        }
    }

    /**
     * Before Android 8 the AP is configured with this name and key and enabled. From Android 8 the
     * local-only hotspot (HotspotStarter) is the AP, so nothing more is done here.
     */
    public void openHotspot(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        this.ssid = ssid;
        this.password = password;
        try {
            // A plain AP configuration: WifiUtils.createApConfiguration would also write fixed
            // vendor addresses, and the AP's addresses are the platform's to choose.
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            if (password == null || password.isEmpty()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = password;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            Method m = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            m.invoke(wifiManager(), config, true);
        } catch (Throwable e) {
            Log.w(TAG, "openHotspot", e);
        }
    }

    /** Closes the AP: releases the local-only reservation, or disables the AP by reflection. */
    public void closeHotspot() {
        ssid = null;
        password = null;
        if (reservation != null) {
            reservation.close();
            reservation = null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isWifiApEnabled()) {
            try {
                Method m = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                m.invoke(wifiManager(), null, false);
            } catch (Throwable e) {
                Log.w(TAG, "closeHotspot", e);
            }
        }
    }

    /**
     * Teardown when a receiving screen goes (after removing its listener): once no listener is
     * left, the status broadcasts are no longer watched. The AP itself stays up, since the transfer
     * screen that follows still uses it; it is closed when HotspotService stops (closeHotspot).
     */
    public synchronized void release() {
        if (listeners.isEmpty() && statusReceiver != null) {
            context().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    public boolean isWifiApEnabled() {
        if (reservation != null) return true;
        try {
            Method m = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) m.invoke(wifiManager());
        } catch (Throwable e) {
            return false;
        }
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public synchronized void addListener(ReceiverListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        if (statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    List<ReceiverListener> copy;
                    synchronized (HotspotManager.this) {
                        copy = new ArrayList<>(listeners);
                    }
                    if ("transfer.ap.status.opened".equals(intent.getAction())) {
                        ssid = intent.getStringExtra("ssid");
                        password = intent.getStringExtra("pwd");
                        for (ReceiverListener receiverListener : copy) {
                            receiverListener.onReceiverOpened(intent.getStringExtra("ssid"), intent.getStringExtra("pwd"));
                        }
                    } else if ("transfer.ap.status.closed".equals(intent.getAction())) {
                        ssid = null;
                        password = null;
                        for (ReceiverListener receiverListener : copy) {
                            receiverListener.onReceiverClosed();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter("transfer.ap.status.opened");
            filter.addAction("transfer.ap.status.closed");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context().registerReceiver(statusReceiver, filter);
            }
        }
    }

    public synchronized void removeListener(ReceiverListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && statusReceiver != null) {
            context().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
}
