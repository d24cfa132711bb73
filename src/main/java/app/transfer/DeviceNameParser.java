package app.transfer;

import android.util.Pair;

import com.Game.Share.File.Transfer.bean.DeviceInfo;

import java.nio.charset.StandardCharsets;

/**
 * Puts the user name and avatar index into a hotspot SSID ("AShare<avatar>-<name>", at most 32
 * bytes) or into a Bluetooth name ("AShare|<ssid>|<avatar>|<name>"), and reads them back.
 */
public class DeviceNameParser {
    private static final String PREFIX = "AShare";
    private static final int MAX_SSID_BYTES = 32;

    public static String buildSsid(String userName, int profile) {
        String head = PREFIX + profile + "-";
        String name = userName == null ? "" : userName;
        while (!name.isEmpty() && (head + name).getBytes(StandardCharsets.UTF_8).length > MAX_SSID_BYTES) {
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        return head + name;
    }

    /** (user name, avatar index) from an SSID made by buildSsid, else null. */
    public static Pair<String, Integer> parse(String ssid) {
        if (ssid == null || !ssid.startsWith(PREFIX)) return null;
        int dash = ssid.indexOf('-', PREFIX.length());
        if (dash <= PREFIX.length()) return null;
        try {
            int profile = Integer.parseInt(ssid.substring(PREFIX.length(), dash));
            return new Pair<>(ssid.substring(dash + 1), profile);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String buildBluetoothName(String ssid, String userName, int profile) {
        return PREFIX + "|" + ssid + "|" + profile + "|" + (userName == null ? "" : userName);
    }

    /** The receiver a Bluetooth name made by buildBluetoothName stands for; id is its SSID. */
    public static DeviceInfo parseDeviceInfo(String btName) {
        if (btName == null || !btName.startsWith(PREFIX + "|")) return null;
        String[] parts = btName.split("\\|", 4);
        if (parts.length < 4) return null;
        DeviceInfo info = new DeviceInfo();
        try {
            info.iconType = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        info.id = parts[1];
        info.name = parts[3];
        return info;
    }
}
