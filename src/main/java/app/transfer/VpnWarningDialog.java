/*
 * Warns about an active VPN with an alert dialog whose positive button opens the system VPN
 * settings. The activity is held through a weak reference, and each step that uses it first checks
 * that it is still present and not finishing. The dialog is built once in the constructor, shown
 * on demand and torn down by release. isVpnActive works on its own by reading the device's network
 * interfaces.
 */
package app.transfer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.Game.Share.File.Transfer.R;

import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnWarningDialog {
    private AlertDialog dialog;
    private WeakReference<Activity> activityRef;
    public VpnWarningDialog(Activity activity) {
        activityRef = new WeakReference<>(activity);
        createDialog();
    }
    private boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
    }
    public void createDialog() {
        if (!isActivityAlive()) {
            return;
        }

            // If the activity is already gone at construction, dialog stays null and show does
            // nothing.
            dialog = new AlertDialog.Builder(activityRef.get()).setMessage(R.string.j7).setPositiveButton(R.string.i3, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the warning before opening settings. The negative button has no
                    // listener and simply closes the dialog.
                    dialog.dismiss();
                    openVpnSettings();
                }
            }).setNegativeButton(R.string.b2, null).create();

    }

    public void openVpnSettings() {
        if (!isActivityAlive()) {
            return;
        }
        Intent vpnIntent = new Intent();


        // A raw action string for VPN settings. If starting the activity throws, the exception is
        // printed and nothing opens.
        vpnIntent.setAction("android.net.vpn.SETTINGS");
        try {
            activityRef.get().startActivity(vpnIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public boolean isVpnActive() {
        try {
            List<String> names = new ArrayList<String>();
            try {
                // Only interfaces that are up are collected. A failure while listing them counts
                // as no VPN.
                for (NetworkInterface networkInterface: Collections.list(NetworkInterface.getNetworkInterfaces())){
                    if (networkInterface.isUp())
                        names.add(networkInterface.getName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            // 通过已启用的 tun0 / ppp0 网络接口判断是否开启了VPN
            return names.contains("tun0") || names.contains("ppp0");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    public void show() {
        if (!isActivityAlive()) {
            return;
        }
        if(dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void release() {
        if (activityRef != null) {
            // Clearing the reference first makes later show and openVpnSettings calls return
            // early.
            activityRef.clear();
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
