package com.Game.Share.File.Transfer.receive;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric 4.18 does not implement the local-only hotspot: this shadow keeps the app's callback
 * so a test can report the hotspot up (with the name and key the platform picked) as the device would.
 */
@Implements(WifiManager.class)
public class HotspotShadow extends ShadowWifiManager {
    static WifiManager.LocalOnlyHotspotCallback callback;
    static Handler handler;
    static int stops;
    @RealObject WifiManager real;
    static WifiManager lastManager;

    static void clear() {
        callback = null;
        handler = null;
        stops = 0;
    }

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback cb, Handler h) {
        callback = cb;
        handler = h;
        lastManager = real;
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        stops++;
    }

    @Implementation
    protected void cancelLocalOnlyHotspotRequest() {
    }

    /** The platform reports the hotspot it opened. */
    static void reportStarted(String ssid, String key) {
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(ssid)
                .setPassphrase(key, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        final WifiManager.LocalOnlyHotspotReservation r = lastManager.new LocalOnlyHotspotReservation(config);
        final WifiManager.LocalOnlyHotspotCallback cb = callback;
        handler.post(() -> cb.onStarted(r));
    }
}
