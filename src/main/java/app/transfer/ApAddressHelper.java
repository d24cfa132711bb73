package app.transfer;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This device's IPv4 address on its Wi-Fi, hotspot or Wi-Fi Direct interface, read from the
 * network interfaces (falling back to any site-local address, then to WifiManager's).
 */
public class ApAddressHelper {

    public static String getAddress() {
        String fallback = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName();
                boolean wireless = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")
                        || name.startsWith("p2p") || name.startsWith("softap");
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    if (wireless) return a.getHostAddress();
                    if (fallback == null && a.isSiteLocalAddress()) fallback = a.getHostAddress();
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        if (fallback != null) return fallback;
        return WifiHelper.getInstance().getLocalIp();
    }

    /** Whether this device has an address on a wireless network to transfer over. */
    public static boolean hasApAddress(Context context) {
        return getAddress() != null;
    }
}
