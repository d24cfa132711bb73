package app.transfer;

import android.content.Context;
import android.content.SharedPreferences;

import xyz.alsanex.sharesdk.App2;

/**
 * A second, separate preference file for the ad/splash flags read under obfuscated keys.
 */
public class SecurePrefs {
    private static final String NAME = "secure_prefs";

    private static SharedPreferences prefs() {
        return App2.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }
}
