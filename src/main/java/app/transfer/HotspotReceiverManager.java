/*
 * Runs the receiving side over a Wi-Fi hotspot. open() starts HotspotService to bring the access
 * point up, and HotspotManager reports back through onReceiverOpened and onReceiverClosed once
 * start() has registered this as a listener. Opening stores the SSID and password as connection
 * info, notifies the callback and sends a local receiver_opened broadcast carrying a ReceiverInfo.
 * Closing sends receiver_closed and clears that info. stop(), or resume() on a finishing Activity,
 * removes the listener and releases HotspotManager at most once.
 */
package app.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiverInfo;
import com.Game.Share.File.Transfer.server.HotspotService;

public class HotspotReceiverManager extends BaseConnector implements ReceiverListener {
    private boolean hotspotWasEnabled;
    private boolean closedByUser;
    /**
     * Set on the first releaseHotspot call and never cleared, so later stop() or resume() calls do
     * nothing.
     */
    private boolean released;

    public HotspotReceiverManager(Context context) {
        super(context);
    }

    @Override
    public void start() {
        // Records whether the AP is on. It is left on: the transfer screen starts this while the
        // sender is still on that AP. onReceiverClosed reports a close only while this is true.
        hotspotWasEnabled = HotspotManager.getInstance().isWifiApEnabled();
        // Copies the SSID only when HotspotManager already has one, so connection info stays null
        // if no AP is configured yet.
        if (HotspotManager.getInstance().getSsid() != null) setConnectionInfo(HotspotManager.getInstance().getSsid(), HotspotManager.getInstance().getPassword());
        HotspotManager.getInstance().addListener(this);
    }

    @Override
    public void resume() {
        // Releases early when the host Activity is finishing, and the released flag turns the
        // later stop() into a no-op.
        if (context instanceof Activity && ((Activity) context).isFinishing()) releaseHotspot();
    }

    @Override
    public void stop() {
        releaseHotspot();
    }

    private void releaseHotspot() {
        if (released) return;
        released = true;
        HotspotManager.getInstance().removeListener(this);
        HotspotManager.getInstance().release();
    }

    @Override
    public boolean isClosed() {
        // True only after onReceiverClosed ran while hotspotWasEnabled was set; onReceiverOpened
        // resets it.
        return closedByUser;
    }

    @Override
    public void open() {
        openHotspot();
    }

    /**
     * On Android 7.1 (N_MR1), Wi-Fi is disabled, the hotspot is created with no password, and a
     * dialog offers the wireless settings. On other versions HotspotService opens the AP with the
     * device name as SSID.
     */
    private void openHotspot() {
        // The stored profile and user name (Build.MODEL by default) are combined by
        // DeviceNameParser into the SSID that senders see.
        int profile = PrefsHelper.getInt("profile", 0);
        String deviceName = DeviceNameParser.buildSsid(PrefsHelper.getString("user_name", Build.MODEL), profile);
        if (isNougatMr1()) {
            WifiHelper.getInstance().disableWifi();
            ServiceStarter starter = new ServiceStarter();
            starter.startService(context, new Intent(context, HotspotService.class));
            // A null password here matches onReceiverOpened, which reports a null password on this
            // version.
            HotspotManager.getInstance().openHotspot(deviceName, null);
            showWifiApDialog();
        } else {
            // Other versions pass the SSID to the service through the open_ap action and let the
            // service create the AP.
            new ServiceStarter().startService(context, new Intent(context, HotspotService.class).setAction("transfer.open_ap").putExtra("ssid", deviceName));
        }
    }


    public void showWifiApDialog() {
        // A dialog needs a live window, so it is skipped with no context or a finishing Activity.
        if (context == null) return;
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.gg)
                .setMessage(R.string.f7)
                .setPositiveButton(R.string.f3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettingsUtil.openSettings(context);
                    }
                })
                .setNegativeButton(R.string.b2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the settings dialog counts as the receiver closing.
                        onReceiverClosed();
                    }
                }).setCancelable(false);
        builder.show();
    }


    @Override
    public void onReceiverClosed() {
        // Ignored unless an AP was seen on at start() or reported opened, so a close before any
        // open reports nothing.
        if (hotspotWasEnabled) {
            closedByUser = true;
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent("com.inshot.inshare.receiver_closed"));
            notifyClosed();
            clearConnectionInfo();
        }
    }

    @Override
    public void onReceiverOpened(String ssid, String password) {
        hotspotWasEnabled = true;
        closedByUser = false;
        notifyOpened();
        ReceiverInfo info = new ReceiverInfo();
        // On 7.1 the name is rebuilt from prefs and the password dropped, matching how openHotspot
        // creates the AP; on other versions the values from HotspotManager are used.
        info.name = isNougatMr1() ? DeviceNameParser.buildSsid(PrefsHelper.getString("user_name", Build.MODEL), PrefsHelper.getInt("profile", 0)) : ssid;
        info.password = isNougatMr1() ? null : password;
        setConnectionInfo(info.name, info.password);
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("com.inshot.inshare.receiver_opened").putExtra("extra_receiver_info", info));
    }

    private boolean isNougatMr1() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }


    @Override
    public void pause() {

    }
}
