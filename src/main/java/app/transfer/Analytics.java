package app.transfer;

import android.util.Log;

/**
 * Plain stand-in for the analytics service: events are only written to the log, nothing is sent anywhere.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action) {
        Log.d(TAG, category + ": " + action);
    }
}
