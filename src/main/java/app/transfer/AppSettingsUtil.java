package app.transfer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.Game.Share.File.Transfer.bean.DeviceInfo;

import xyz.alsanex.sharesdk.sockets.BluetoothPayloadHolder;

/** Radio state checks and the system settings screens the app sends the user to. */
public class AppSettingsUtil {
    private static final String TAG = "AppSettingsUtil";

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null && !adapter.isEnabled()) {
                adapter.enable();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "enableBluetooth", e);
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** This app's page in the system settings (permissions). */
    public static void openAppSettings(String packageName, Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The wireless settings, where the user turns the hotspot on when the app cannot. */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Lets the user grant "modify system settings". */
    public static void openWriteSettings(Context context) {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()))
                : new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Forgets the previous session's Bluetooth hand-off before a new network is opened. */
    public static void resetState() {
        BluetoothPayloadHolder.getInstance().setPayload(null);
        BluetoothPayloadHolder.getInstance().setToken(null);
    }

    /**
     * Publishes this receiver through its Bluetooth name (DeviceNameParser.buildBluetoothName), so
     * that a sender that sees the network can find the device it belongs to.
     */
    public static void saveDeviceInfo(DeviceInfo info) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || info == null || info.id == null) return;
        try {
            adapter.setName(DeviceNameParser.buildBluetoothName(info.id, info.name, info.iconType));
        } catch (SecurityException e) {
            Log.w(TAG, "saveDeviceInfo", e);
        }
    }
}
