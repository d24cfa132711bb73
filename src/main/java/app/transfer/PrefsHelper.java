package app.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import xyz.alsanex.sharesdk.App2;

/**
 * The app's one preference store (callers also named it Prefs): keys such as "myIp" (the peer's
 * IP from the last handshake), "storage", "user_name", "profile".
 */
public class PrefsHelper {
    private static final String NAME = "app_prefs";

    private static SharedPreferences prefs() {
        return App2.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
