package com.Game.Share.File.Transfer.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.transfer.JsonConfig;

/**
 * A process-wide singleton. Values stay fixed after init until init runs again.
 */
public class AdConfig {
    private static final AdConfig instance = new AdConfig();
    private long firstOpenTime;
    private boolean firstOpen;
    private long splashAdSpace;
    private long splashTime;

    public static AdConfig getInstance() {
        return instance;
    }

    private AdConfig() {}

    public void init(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means nothing is stored yet. The first run stores the current time and sets
        // firstOpen, and later runs reuse the stored time.
        firstOpenTime = preferences.getLong("FirstOpenTime", -1L);
        if (firstOpenTime == -1L) {
            firstOpenTime = System.currentTimeMillis();
            preferences.edit().putLong("FirstOpenTime", firstOpenTime).apply();
            firstOpen = true;
        }
        // The config value is in minutes, so the default of 5 becomes 300000 ms.
        splashAdSpace = JsonConfig.getInt("splashAdSpace", 5) * 60000L;
        splashTime = JsonConfig.getInt("splashTime", 4000);
    }

    public long getSplashAdSpace() {
        return splashAdSpace;
    }

    public long getSplashTime() {
        return splashTime;
    }

    /**
     * A config value of 0 hides and 1 shows. A value of 2 shows only if the first open was at or
     * after a time taken from key + "After", or else from "ShowAdAfter". Any other value, or no
     * time, returns result.
     */
    private boolean checkDisplayRule(String key, boolean result) {
        String time;
        switch (JsonConfig.getInt(key, -1)) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                time = JsonConfig.getString(key + "After", null);
                if (time == null) {
                    time = JsonConfig.getString("ShowAdAfter", null);
                    if (time == null) {
                        return result;
                    }
                }
                return isAfterTime(firstOpenTime, time, result);
            default:
                return result;
        }
    }

    /**
     * The time must parse as "yyyy-MM-dd HH:mm" in the device time zone. An unparsable string
     * returns result.
     */
    private static boolean isAfterTime(long firstOpenTime, String after, boolean result) {
        try {
            return firstOpenTime >= new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(after).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    public boolean isAdEnabled(String ad) {
        return false;
    }
}
