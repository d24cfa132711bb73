/*
 * Wraps WifiManager queries and hotspot setup: it turns scan results into Device entries, reports
 * the connected SSID and the Wi-Fi Direct interface address, and builds a soft-AP
 * WifiConfiguration. Scan and connection data come from the WifiManager that WifiHelper holds.
 * Hidden platform fields, methods and vendor settings are reached by reflection, and each lookup
 * sits in a try block so that a device lacking it keeps the values already set. The static
 * AP-state values are settled when the class loads, before any caller can read them.
 */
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
    /**
     * apStateUnknown stays 0 because nothing here assigns it. apStateDisabling also starts at 0,
     * but the static block overwrites it.
     */
    public static int apStateUnknown;
    public static int apStateDisabling;
    /**
     * These initial values 1 to 4 are replaced by the static block in both of its outcomes: by the
     * WifiManager values when every lookup succeeds, or by 11 to 14 when any lookup fails.
     */
    public static int apStateDisabled = 1;
    public static int apStateEnabling = 2;
    public static int apStateEnabled = 3;
    public static int apStateFailed = 4;
    /**
     * The static block sets stateInvalid to -1 and stateOne to 1, and nothing in this class
     * changes them afterwards.
     */
    public static int stateInvalid;
    public static int stateOne;

    // Reads the hidden soft-AP state constants from WifiManager, falling back to fixed values if they are missing.
    static {
        stateInvalid = -1;
        stateOne = 1;
        try {
            // getField finds only public fields, and because these fields are static, get ignores
            // its argument. A failure at any lookup jumps to the catch, which overwrites all five
            // values, including ones already read, so the result never mixes read values with
            // fallbacks.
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
     * Returns null on any exception rather than an empty list, and getDevices passes that null on
     * to its caller.
     */
    public static List<ScanResult> getScanResults2() {
        try {
            return WifiHelper.getInstance().getWifiManager().getScanResults();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the scan lookup failed, or else a list that may be empty. Each matching
     * scan result yields its own Device, so one SSID seen from two BSSIDs gives two entries that
     * differ only in BSSID and capabilities.
     */
    public static List<Device> getDevices() {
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
        // The regex is an escaped quote, so every double quote is removed, not just the
        // surrounding pair. A null ssid throws NullPointerException here.
        String name = ssid.replaceAll("\\\"", "");
        // A local-only hotspot SSID or an IP-form SSID becomes a Device named after itself. Any
        // other SSID must parse with DeviceNameParser, or it is dropped as null.
        if (IpUtils.matchesPrimaryFormat(name) || IpUtils.isIpAddress(name)) {
            return new Device(name, name);
        }
        Pair<String, Integer> parsed = DeviceNameParser.parse(name);
        if (parsed != null) {
            return new Device(parsed.first, name, parsed.second.intValue());
        }
        return null;
    }

    /**
     * Callers can get three kinds of result: the SSID, null when getSsid finds no info or a
     * DISCONNECTED supplicant, or "" when the lookup itself throws.
     */
    public static String getConnectedSsid() {
        try {
            return getSsid(WifiHelper.getInstance().getWifiManager().getConnectionInfo());
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Unlike getConnectedSsid, this method catches nothing, so any failure reaching the
     * WifiManager propagates to the caller.
     */
    public static WifiInfo getConnectionInfo2() {
        return WifiHelper.getInstance().getWifiManager().getConnectionInfo();
    }

    private static boolean isUsableIpv4Address(InetAddress inetAddress) {
        return (inetAddress.isLoopbackAddress() || inetAddress.isMulticastAddress() || inetAddress.getHostAddress() == null || !inetAddress.getHostAddress().matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")) ? false : true;
    }

    /**
     * Returns "" when no interface qualifies or when enumeration throws, so callers must test for
     * empty rather than null.
     */
    public static String getP2pIpAddress() {
        String result = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // The name only has to contain "p2p", so both p2p0 and p2p-wlan0-0 qualify. The
                // first usable address of the first qualifying interface in enumeration order is
                // returned.
                if (networkInterface.getName().contains("p2p")) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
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
        // A DISCONNECTED supplicant yields null even when getSSID would still report a stale name.
        if (wifiInfo == null || wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        // Quotes are stripped only when both ends carry them and the string is longer than 2. For
        // example, "\"Room\"" becomes Room, while an unquoted name or a bare "\"\"" comes back
        // unchanged.
        return (ssid == null || ssid.length() <= 2 || !ssid.startsWith("\"") || !ssid.endsWith("\"")) ? ssid : ssid.substring(1, ssid.length() - 1);
    }

    // Builds a soft-AP configuration, also filling vendor-specific hidden fields where the device has them.
    public static WifiConfiguration createApConfiguration(String ssid, String preSharedKey, boolean use2GhzBand) throws NoSuchFieldException, IllegalAccessException {
        WifiManager wifiManager = WifiHelper.getInstance().getWifiManager();
        WifiConfiguration wifiConfiguration = null;
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses. Any
            // of the three caught failures leaves wifiConfiguration null, and the next check then
            // falls back to a fresh object.
            Method getApConfigMethod = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            getApConfigMethod.setAccessible(true);
            wifiConfiguration = (WifiConfiguration) getApConfigMethod.invoke(wifiManager);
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
        // When WifiBssidUtil returns null or an empty string, the fixed fallback BSSID below is
        // used, so the BSSID fields set later are never empty.
        wifiConfiguration.BSSID = WifiBssidUtil.getBssid();
        if (TextUtils.isEmpty(wifiConfiguration.BSSID)) {
            wifiConfiguration.BSSID = "AA:BB:CC:DD:EE:00";
        }
        wifiConfiguration.preSharedKey = preSharedKey;
        // The bit indices are WifiConfiguration constants: AuthAlgorithm OPEN is 0; Protocol WPA
        // is 0 and RSN is 1; KeyMgmt NONE is 0 and WPA_PSK is 1; PairwiseCipher TKIP is 1 and CCMP
        // is 2; GroupCipher TKIP is 2 and CCMP is 3. Clearing each bitset first drops whatever the
        // reused AP configuration carried.
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedAuthAlgorithms.set(0);
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.allowedProtocols.set(1);
        wifiConfiguration.allowedProtocols.set(0);
        wifiConfiguration.allowedKeyManagement.clear();
        if (!TextUtils.isEmpty(preSharedKey)) {
            wifiConfiguration.allowedKeyManagement.set(1);
        } else {
            wifiConfiguration.allowedKeyManagement.set(0);
        }
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedPairwiseCiphers.set(2);
        wifiConfiguration.allowedPairwiseCiphers.set(1);
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedGroupCiphers.set(3);
        wifiConfiguration.allowedGroupCiphers.set(2);
        wifiConfiguration.hiddenSSID = false;
        // Each hidden field gets its own try block, so a device that lacks one field still has the
        // fields after it set.
        try {
            Field maxScbField = WifiConfiguration.class.getDeclaredField("max_scb");
            maxScbField.setAccessible(true);
            maxScbField.setInt(wifiConfiguration, 8);
            maxScbField.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field dhcpStartField = WifiConfiguration.class.getDeclaredField("dhcp_start_addr");
            dhcpStartField.setAccessible(true);
            // The address is written only when the field is null, so a value already present in
            // the reused configuration is kept.
            if (dhcpStartField.get(wifiConfiguration) == null) {
                dhcpStartField.set(wifiConfiguration, "192.168.43.2");
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field dhcpEndField = WifiConfiguration.class.getDeclaredField("dhcp_end_addr");
            dhcpEndField.setAccessible(true);
            if (dhcpEndField.get(wifiConfiguration) == null) {
                dhcpEndField.set(wifiConfiguration, "192.168.43.254");
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field gatewayField = WifiConfiguration.class.getDeclaredField("wifi_ap_gateway");
            gatewayField.setAccessible(true);
            if (gatewayField.get(wifiConfiguration) == null) {
                gatewayField.set(wifiConfiguration, "192.168.43.1");
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Unlike the fields above, every profile field sits in one try block. The first missing
        // field skips all the profile fields after it, while the ones already written stay set.
        try {
            Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            profileField.setAccessible(true);
            Object apProfile = profileField.get(wifiConfiguration);
            Field ssidField = apProfile.getClass().getDeclaredField("SSID");
            ssidField.setAccessible(true);
            ssidField.set(apProfile, wifiConfiguration.SSID);
            Field bssidField = apProfile.getClass().getDeclaredField("BSSID");
            bssidField.setAccessible(true);
            bssidField.set(apProfile, wifiConfiguration.BSSID);
            // A non-empty key selects "wpa2-psk" and stores the key. Null or "" selects "open" and
            // leaves the profile's key field untouched.
            if (!TextUtils.isEmpty(preSharedKey)) {
                Field secureTypeField = apProfile.getClass().getDeclaredField("secureType");
                secureTypeField.setAccessible(true);
                secureTypeField.set(apProfile, "wpa2-psk");
                Field keyField = apProfile.getClass().getDeclaredField("key");
                keyField.setAccessible(true);
                keyField.set(apProfile, preSharedKey);
            } else {
                Field secureTypeField = apProfile.getClass().getDeclaredField("secureType");
                secureTypeField.setAccessible(true);
                secureTypeField.set(apProfile, "open");
            }
            Field dhcpEnableField = apProfile.getClass().getDeclaredField("dhcpEnable");
            dhcpEnableField.setAccessible(true);
            dhcpEnableField.setInt(apProfile, 1);
            Field maxConnsField = apProfile.getClass().getDeclaredField("maxConns");
            maxConnsField.setAccessible(true);
            maxConnsField.setInt(apProfile, 8);
            Field maxDhcpClientsField = apProfile.getClass().getDeclaredField("maxDhcpClients");
            maxDhcpClientsField.setAccessible(true);
            maxDhcpClientsField.setInt(apProfile, 8);
            Field ipAddressField = apProfile.getClass().getDeclaredField("ipAddress");
            ipAddressField.setAccessible(true);
            ipAddressField.set(apProfile, "192.168.43.1");
            Field startingIpField = apProfile.getClass().getDeclaredField("startingIP");
            startingIpField.setAccessible(true);
            startingIpField.set(apProfile, "192.168.43.20");
            Field subnetMaskField = apProfile.getClass().getDeclaredField("dhcpSubnetMask");
            subnetMaskField.setAccessible(true);
            subnetMaskField.set(apProfile, "255.255.255.0");
            Field hiddenSsidField = apProfile.getClass().getDeclaredField("hiddenSSID");
            hiddenSsidField.setAccessible(true);
            hiddenSsidField.setBoolean(apProfile, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field apBandField = WifiConfiguration.class.getDeclaredField("apBand");
            apBandField.setAccessible(true);
            // apBand gets 1 when use2GhzBand is false and 0 when it is true.
            if (!use2GhzBand) {
                apBandField.setInt(wifiConfiguration, 1);
            } else {
                apBandField.setInt(wifiConfiguration, 0);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field apChannelField = WifiConfiguration.class.getDeclaredField("apChannel");
            apChannelField.setAccessible(true);
            apChannelField.setInt(wifiConfiguration, 0);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field macAclField = WifiConfiguration.class.getDeclaredField("macaddrAcl");
            macAclField.setAccessible(true);
            macAclField.setInt(wifiConfiguration, 3);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // This block runs unless BRAND contains "LGE" and does not contain "lge". For example,
        // "samsung" and "lge" run it, but "LGE" skips it.
        if (!Build.BRAND.contains("LGE") || Build.BRAND.contains("lge")) {
            ContentResolver contentResolver = App.getContext().getContentResolver();
            // The mapping here is the reverse of apBand: use2GhzBand writes mhs_frequency 1 but
            // apBand 0. Settings.System writes take effect at once and need the app to hold the
            // WRITE_SETTINGS grant.
            if (use2GhzBand) {
                Settings.System.putInt(contentResolver, "mhs_frequency", 1);
            } else {
                Settings.System.putInt(contentResolver, "mhs_frequency", 0);
            }
            Settings.System.putInt(contentResolver, "mhs_2g_channel", 0);
            Settings.System.putInt(contentResolver, "mhs_5g_channel", 0);
            Settings.System.putInt(contentResolver, "mhs_max_client", 0);
        }
        // The configuration is only built and returned, not applied. The caller must hand it to
        // the AP start path, while the system settings written above already stand.
        return wifiConfiguration;
    }
}
