package app.transfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.Game.Share.File.Transfer.App;

/**
 * Wi-Fi facade. The peer's address is read from the device's network state: after joining the
 * receiver's network, the peer is the gateway of the DHCP lease.
 */
public class WifiHelper {
    private static WifiHelper instance;
    private WifiManager.WifiLock wifiLock;

    public static synchronized WifiHelper getInstance() {
        if (instance == null) {
            instance = new WifiHelper();
        }
        return instance;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        WifiManager wm = getWifiManager();
        return wm != null && wm.isWifiEnabled();
    }

    /** Turns Wi-Fi off (a hotspot cannot open while Wi-Fi is on before Android 8). */
    public void disableWifi() {
        WifiManager wm = getWifiManager();
        if (wm != null && wm.isWifiEnabled()) {
            wm.setWifiEnabled(false);
        }
    }

    /** The peer's address: the gateway of the joined network (the receiver's AP or group owner). */
    public String getHost() {
        WifiManager wm = getWifiManager();
        DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) return null;
        return intToIp(dhcp.gateway);
    }

    /** This device's address on the Wi-Fi network. */
    public String getLocalIp() {
        WifiManager wm = getWifiManager();
        if (wm == null) return null;
        WifiInfo info = wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            DhcpInfo dhcp = wm.getDhcpInfo();
            ip = dhcp == null ? 0 : dhcp.ipAddress;
        }
        return ip == 0 ? null : intToIp(ip);
    }

    /** Keeps Wi-Fi at full speed during a transfer; stop() lets it go. */
    public synchronized void start() {
        WifiManager wm = getWifiManager();
        if (wm == null) return;
        if (wifiLock == null) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "transfer");
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) wifiLock.acquire();
    }

    public synchronized void stop() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /** Unbinds the process from the Wi-Fi network it was bound to for the transfer. */
    public void releaseNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /** Closes this device's hotspot. */
    public void stopAp() {
        HotspotManager.getInstance().closeHotspot();
    }

    /** DhcpInfo and WifiInfo hold IPv4 addresses little-endian. */
    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
