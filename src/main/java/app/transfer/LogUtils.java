package app.transfer;

import android.util.Log;

/**
 * Debug logging (callers also named it Logger, Logger2).
 */
public class LogUtils {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
