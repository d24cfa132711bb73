package app.transfer;

import android.text.TextUtils;

import java.util.regex.Pattern;

/** Checks on SSIDs and addresses. */
public class IpUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}$");
    private static final Pattern MAC = Pattern.compile("^([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}$");

    /** An IPv4 or IPv6 address. */
    public static boolean isIpAddress(String s) {
        return s != null && (IPV4.matcher(s).matches() || (s.contains(":") && IPV6.matcher(s).matches() && !MAC.matcher(s).matches()));
    }

    public static boolean isNullOrEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * A system local-only hotspot's name (Android 8+, "AndroidShare_NNNN"), which is all a sender
     * sees of such a receiver; its key is random, so the password must come from the QR code or
     * over Bluetooth.
     */
    public static boolean matchesPrimaryFormat(String ssid) {
        return ssid != null && ssid.startsWith("AndroidShare");
    }
}
