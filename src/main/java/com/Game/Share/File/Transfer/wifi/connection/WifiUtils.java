package com.Game.Share.File.Transfer.wifi.connection;

import android.content.ContentResolver;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.info.Device;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.transfer.DeviceNameParser;
import app.transfer.IpUtils;
import app.transfer.WifiHelper;

public class WifiUtils {
    public static int apStateUnknown;
    public static int apStateDisabling;
    public static int apStateDisabled = 1;
    public static int apStateEnabling = 2;
    public static int apStateEnabled = 3;
    public static int apStateFailed = 4;
    public static int stateInvalid;
    public static int stateOne;

    // Reads the hidden soft-AP state constants from WifiManager, falling back to fixed values if they are missing.
    static {
        stateInvalid = -1;
        stateOne = 1;
        try {
            Field fieldApStateDisabling = WifiManager.class.getField("WIFI_AP_STATE_DISABLING");
            fieldApStateDisabling.setAccessible(true);
            apStateDisabling = ((Integer) fieldApStateDisabling.get(WifiManager.class)).intValue();
            Field fieldApStateDisabled = WifiManager.class.getField("WIFI_AP_STATE_DISABLED");
            fieldApStateDisabled.setAccessible(true);
            apStateDisabled = ((Integer) fieldApStateDisabled.get(WifiManager.class)).intValue();
            Field fieldApStateEnabling = WifiManager.class.getField("WIFI_AP_STATE_ENABLING");
            fieldApStateEnabling.setAccessible(true);
            apStateEnabling = ((Integer) fieldApStateEnabling.get(WifiManager.class)).intValue();
            Field fieldApStateEnabled = WifiManager.class.getField("WIFI_AP_STATE_ENABLED");
            fieldApStateEnabled.setAccessible(true);
            apStateEnabled = ((Integer) fieldApStateEnabled.get(WifiManager.class)).intValue();
            Field fieldApStateFailed = WifiManager.class.getField("WIFI_AP_STATE_FAILED");
            fieldApStateFailed.setAccessible(true);
            apStateFailed = ((Integer) fieldApStateFailed.get(WifiManager.class)).intValue();
        } catch (Exception e) {
            apStateDisabling = 10;
            apStateDisabled = 11;
            apStateEnabling = 12;
            apStateEnabled = 13;
            apStateFailed = 14;
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a missing WifiHelper manager, gives null rather than an exception.
     */
    public static List<ScanResult> getScanResults2() {
        try {
            return WifiHelper.getInstance().getWifiManager().getScanResults();
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Device> getDevices() {
        // null means the scan results could not be read. An empty list means nothing matched.
        List<ScanResult> scanResults = getScanResults2();
        if (scanResults == null) {
            return null;
        }
        ArrayList<Device> devices = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            Device device = deviceFromSsid(scanResult.SSID);
            if (device != null) {
                device.setCapabilities(scanResult.capabilities);
                device.setBssid(scanResult.BSSID);
                devices.add(device);
            }
        }
        return devices;
    }

    public static Device deviceFromSsid(String ssid) {
        // This strips every double quote, not only surrounding ones. A null ssid throws here.
        String name = ssid.replaceAll("\\\"", "");
        // A local-only hotspot SSID or an IP-form SSID becomes a Device named after itself. Any
        // other SSID must parse with DeviceNameParser, or it is dropped as null.
        if (IpUtils.matchesPrimaryFormat(name) || IpUtils.isIpAddress(name)) {
            return new Device(name, name);
        }
        Pair<String, Integer> parsed = DeviceNameParser.parse(name);
        if (parsed != null) {
            return new Device((String) parsed.first, name, ((Integer) parsed.second).intValue());
        }
        return null;
    }

    public static String getConnectedSsid() {
        try {
            // The result can be the SSID, null from getSsid, or "" if anything throws.
            return getSsid(WifiHelper.getInstance().getWifiManager().getConnectionInfo());
        } catch (Throwable e) {
            return "";
        }
    }

    public static WifiInfo getConnectionInfo2() {
        return WifiHelper.getInstance().getWifiManager().getConnectionInfo();
    }

    private static boolean isUsableIpv4Address(InetAddress inetAddress) {
        return (inetAddress.isLoopbackAddress() || inetAddress.isMulticastAddress() || inetAddress.getHostAddress() == null || !inetAddress.getHostAddress().matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")) ? false : true;
    }

    /**
     * Returns the first usable IPv4 address on any interface whose name contains "p2p". If there
     * is none, or enumeration throws, it returns "".
     */
    public static String getP2pIpAddress() {
        String result = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.getName().contains("p2p")) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    // Interfaces without an address list are skipped, and the scan moves on to the
                    // next interface.
                    if (inetAddresses == null) {
                        continue;
                    } else {
                        while (true) {
                            if (!inetAddresses.hasMoreElements()) {
                                break;
                            }
                            InetAddress address = inetAddresses.nextElement();
                            if (isUsableIpv4Address(address)) {
                                return address.getHostAddress();
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    public static String getSsid(WifiInfo wifiInfo) {
        // Returns null when there is no info or the supplicant reports DISCONNECTED.
        if (wifiInfo == null || wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        // Only a quoted SSID longer than two characters is unwrapped, so "\"ab\"" becomes ab. Both
        // "\"\"" and an unquoted name are returned as they are.
        return (ssid == null || ssid.length() <= 2 || !ssid.startsWith("\"") || !ssid.endsWith("\"")) ? ssid : ssid.substring(1, ssid.length() - 1);
    }

    // Builds a soft-AP configuration, also filling vendor-specific hidden fields where the device has them.
    public static WifiConfiguration createApConfiguration(String ssid, String preSharedKey, boolean use2GhzBand) throws NoSuchFieldException, IllegalAccessException {
        WifiManager wifiManager = WifiHelper.getInstance().getWifiManager();
        WifiConfiguration wifiConfiguration = null;
        // Starting from the current AP configuration keeps any vendor fields this method does not
        // touch. If reflection fails, a blank configuration is used.
        try {
            Method declaredMethod = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            declaredMethod.setAccessible(true);
            wifiConfiguration = (WifiConfiguration) declaredMethod.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (wifiConfiguration == null) {
            wifiConfiguration = new WifiConfiguration();
        }
        wifiConfiguration.SSID = ssid;
        wifiConfiguration.BSSID = WifiBssidUtil.getBssid();
        // A fixed BSSID is used whenever WifiBssidUtil gives nothing.
        if (TextUtils.isEmpty(wifiConfiguration.BSSID)) {
            wifiConfiguration.BSSID = "AA:BB:CC:DD:EE:00";
        }
        wifiConfiguration.preSharedKey = preSharedKey;
        // The bit indices are the WifiConfiguration constants: open auth (0), WPA (0) and RSN (1)
        // protocols, and TKIP (1) and CCMP (2) pairwise ciphers.
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedAuthAlgorithms.set(0);
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.allowedProtocols.set(1);
        wifiConfiguration.allowedProtocols.set(0);
        wifiConfiguration.allowedKeyManagement.clear();
        // An empty or null key gives an open network (KeyMgmt NONE, 0). Otherwise WPA_PSK (1) is
        // used.
        if (!TextUtils.isEmpty(preSharedKey)) {
            wifiConfiguration.allowedKeyManagement.set(1);
        } else {
            wifiConfiguration.allowedKeyManagement.set(0);
        }
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedPairwiseCiphers.set(2);
        wifiConfiguration.allowedPairwiseCiphers.set(1);
        wifiConfiguration.allowedGroupCiphers.clear();
        // These are the group ciphers CCMP (3) and TKIP (2).
        wifiConfiguration.allowedGroupCiphers.set(3);
        wifiConfiguration.allowedGroupCiphers.set(2);
        wifiConfiguration.hiddenSSID = false;
        try {
            Field declaredField = WifiConfiguration.class.getDeclaredField("max_scb");
            declaredField.setAccessible(true);
            // A max_scb of 8 matches maxConns and maxDhcpClients set on the vendor profile below.
            declaredField.setInt(wifiConfiguration, 8);
            declaredField.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The DHCP range and gateway are written only when the field is still null, so values from
        // the existing AP configuration are kept.
        try {
            Field declaredField2 = WifiConfiguration.class.getDeclaredField("dhcp_start_addr");
            declaredField2.setAccessible(true);
            if (declaredField2.get(wifiConfiguration) == null) {
                declaredField2.set(wifiConfiguration, "192.168.43.2");
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field declaredField3 = WifiConfiguration.class.getDeclaredField("dhcp_end_addr");
            declaredField3.setAccessible(true);
            if (declaredField3.get(wifiConfiguration) == null) {
                declaredField3.set(wifiConfiguration, "192.168.43.254");
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field declaredField4 = WifiConfiguration.class.getDeclaredField("wifi_ap_gateway");
            declaredField4.setAccessible(true);
            if (declaredField4.get(wifiConfiguration) == null) {
                declaredField4.set(wifiConfiguration, "192.168.43.1");
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            // All profile fields are set in one try block, in order. A missing field stops the
            // remaining assignments, but the ones before it stay set.
            Field declaredField5 = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            declaredField5.setAccessible(true);
            Object obj = declaredField5.get(wifiConfiguration);
            Field declaredField6 = obj.getClass().getDeclaredField("SSID");
            declaredField6.setAccessible(true);
            declaredField6.set(obj, wifiConfiguration.SSID);
            Field declaredField7 = obj.getClass().getDeclaredField("BSSID");
            declaredField7.setAccessible(true);
            declaredField7.set(obj, wifiConfiguration.BSSID);
            if (!TextUtils.isEmpty(preSharedKey)) {
                Field declaredField8 = obj.getClass().getDeclaredField("secureType");
                declaredField8.setAccessible(true);
                declaredField8.set(obj, "wpa2-psk");
                Field declaredField9 = obj.getClass().getDeclaredField("key");
                declaredField9.setAccessible(true);
                declaredField9.set(obj, preSharedKey);
            } else {
                Field declaredField10 = obj.getClass().getDeclaredField("secureType");
                declaredField10.setAccessible(true);
                declaredField10.set(obj, "open");
            }
            Field declaredField11 = obj.getClass().getDeclaredField("dhcpEnable");
            declaredField11.setAccessible(true);
            declaredField11.setInt(obj, 1);
            Field declaredField12 = obj.getClass().getDeclaredField("maxConns");
            declaredField12.setAccessible(true);
            declaredField12.setInt(obj, 8);
            Field declaredField13 = obj.getClass().getDeclaredField("maxDhcpClients");
            declaredField13.setAccessible(true);
            declaredField13.setInt(obj, 8);
            Field declaredField14 = obj.getClass().getDeclaredField("ipAddress");
            declaredField14.setAccessible(true);
            declaredField14.set(obj, "192.168.43.1");
            Field declaredField15 = obj.getClass().getDeclaredField("startingIP");
            declaredField15.setAccessible(true);
            // Profile clients start at .20, while the hidden dhcp_start_addr field uses .2. Each
            // applies only on devices that have that field.
            declaredField15.set(obj, "192.168.43.20");
            Field declaredField16 = obj.getClass().getDeclaredField("dhcpSubnetMask");
            declaredField16.setAccessible(true);
            declaredField16.set(obj, "255.255.255.0");
            Field declaredField17 = obj.getClass().getDeclaredField("hiddenSSID");
            declaredField17.setAccessible(true);
            declaredField17.setBoolean(obj, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            // apBand is 0 when use2GhzBand is true and 1 otherwise.
            Field declaredField18 = WifiConfiguration.class.getDeclaredField("apBand");
            declaredField18.setAccessible(true);
            if (!use2GhzBand) {
                declaredField18.setInt(wifiConfiguration, 1);
            } else {
                declaredField18.setInt(wifiConfiguration, 0);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field declaredField19 = WifiConfiguration.class.getDeclaredField("apChannel");
            declaredField19.setAccessible(true);
            declaredField19.setInt(wifiConfiguration, 0);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field declaredField20 = WifiConfiguration.class.getDeclaredField("macaddrAcl");
            declaredField20.setAccessible(true);
            // Unlike the DHCP fields, macaddrAcl and apChannel are always overwritten when they
            // exist.
            declaredField20.setInt(wifiConfiguration, 3);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The system settings are skipped only when the brand contains "LGE" and not "lge". Note
        // that mhs_frequency is 1 for 2 GHz, the opposite of apBand below.
        if (!Build.BRAND.contains("LGE") || Build.BRAND.contains("lge")) {
            ContentResolver contentResolver = App.getContext().getContentResolver();
            if (use2GhzBand) {
                Settings.System.putInt(contentResolver, "mhs_frequency", 1);
            } else {
                Settings.System.putInt(contentResolver, "mhs_frequency", 0);
            }
            Settings.System.putInt(contentResolver, "mhs_2g_channel", 0);
            Settings.System.putInt(contentResolver, "mhs_5g_channel", 0);
            // These System settings writes are outside any try, so a rejected write propagates to
            // the caller.
            Settings.System.putInt(contentResolver, "mhs_max_client", 0);
        }
        return wifiConfiguration;
    }
}
