package com.Game.Share.File.Transfer.wifi.connection;

import java.net.NetworkInterface;
import java.util.Collections;

/** This device's Wi-Fi MAC address (the AP's BSSID), read from the wlan0 interface; null if unreadable. */
public class WifiBssidUtil {

    public static String getBssid() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length != 6) return null;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // not readable
        }
        return null;
    }
}
