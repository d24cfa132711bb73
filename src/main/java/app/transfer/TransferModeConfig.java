/*
 * Keeps the transfer mode as an int preference under one key, with 1 for direct and 0 for normal
 * and a default of 0.
 */
package app.transfer;

public class TransferModeConfig {

    public static void setDirectMode() {
        PrefsHelper.putInt("trans_mode", 1);
    }

    public static void setNormalMode() {
        PrefsHelper.putInt("trans_mode", 0);
    }

    public static boolean isNormalMode() {
        // This also counts as normal when the wifi_direct_switch preference is off, so mode 1 with
        // the switch off reports true here and in isDirectMode.
        return PrefsHelper.getInt("trans_mode", 0) == 0 || !PrefsHelper.getBoolean("wifi_direct_switch", false);
    }

    public static boolean isDirectMode() {
        return PrefsHelper.getInt("trans_mode", 0) == 1;
    }

    public static int getTransMode() {
        return PrefsHelper.getInt("trans_mode", 0);
    }
}
