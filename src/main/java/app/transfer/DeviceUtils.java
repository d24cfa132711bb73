package app.transfer;

import android.os.Build;

/**
 * This device's model name.
 */
public class DeviceUtils {
    public static String getDeviceName() {
        return Build.MODEL;
    }
}
