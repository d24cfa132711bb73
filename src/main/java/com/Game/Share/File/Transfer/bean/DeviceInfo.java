package com.Game.Share.File.Transfer.bean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * What a receiver publishes about itself in its Bluetooth name (AppSettingsUtil.saveDeviceInfo,
 * DeviceNameParser.parseDeviceInfo): id is its hotspot SSID, name the user name and iconType the
 * avatar index ("profile"). Also this device's own name and an installed-app check.
 */
public class DeviceInfo {
    public String id;
    public String name;
    public int iconType;

    /**
     * The name the user gave this device in system settings, else the model name.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
