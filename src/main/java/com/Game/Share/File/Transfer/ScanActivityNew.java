/*
 * Runs the device-scan screen: it starts a WifiBluetoothConnector and a WifiDirectManager, relays
 * their scan callbacks to whichever listener a fragment has registered, and swaps fragments in one
 * container as connection state changes. Local broadcasts drive the flow. "connect_success" opens
 * SendActivity and closes this screen, state broadcasts slide a bottom panel or show the
 * manual-connect, connecting or timeout pages, and "get_user_info" stores the peer's UserInfo. The
 * modules follow the activity lifecycle (resume, pause, stop in onDestroy). Receivers are released
 * either in onPause when finishing or in onDestroy, and nulling each field after unregistering
 * keeps the second release from unregistering again.
 */
package com.Game.Share.File.Transfer;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.fragment.ScanPageFragment;
import com.Game.Share.File.Transfer.fragment.ConnectingFragment;
import com.Game.Share.File.Transfer.fragment.DeviceConnectFragment;
import com.Game.Share.File.Transfer.iap.ProUtils;
import com.Game.Share.File.Transfer.info.Device;
import com.Game.Share.File.Transfer.ad.AdConfig;

import java.util.ArrayList;
import java.util.List;

import app.transfer.WifiHelper;
import app.transfer.EventSubscribe;
import app.transfer.Analytics;
import app.transfer.EventBus;
import app.transfer.CacheHolder;
import app.transfer.DeviceScanListener;
import app.transfer.WifiDirectManager;
import app.transfer.WifiConnectorBase;
import app.transfer.WifiBluetoothConnector;
import app.transfer.TaskManager;
import app.transfer.LogUtils;
import app.transfer.AppSettingsUtil;
import app.transfer.DensityUtil;
import app.transfer.UserInfoHolder;

import xyz.alsanex.sharesdk.sockets.UserInfo;

/**
 * Registered as the listener of both connector modules, so every discovery callback passes through
 * this activity before reaching the fragment-supplied deviceListener.
 */
public class ScanActivityNew extends ParentActivity implements DeviceScanListener {
    /**
     * Hidden at start by translating it down by its own measured height; slideInPanel and
     * slideOutPanel animate it between that offset and 0.
     */
    public View panelView;
    private BroadcastReceiver connectReceiver;
    /**
     * Read from the "entry" extra; it changes back-press handling and is passed on to
     * SendActivity.
     */
    public boolean isEntry;
    private StateReceiver stateReceiver;
    private Toolbar toolbar;
    private boolean toolbarEnabled = true;
    private View inviteView;
    private View statusBarView;
    private ViewGroup bannerContainer;
    /**
     * Read from the "net_err" extra; when true, leaving an entry-mode screen does not open
     * MainActivity.
     */
    private boolean hasNetError;
    private BroadcastReceiver userInfoReceiver;
    /**
     * Holds the WifiBluetoothConnector first and the WifiDirectManager second; scan, connect and
     * lifecycle calls go to each in that order.
     */
    private List<WifiConnectorBase> modules;
    /**
     * Read from the "from" extra with default 0; the value -2 adds a reconnect analytics event on
     * connect success.
     */
    public int from;
    /**
     * Single relay target for scan callbacks; while it is null, found devices, updates and
     * scan-finished events are dropped.
     */
    private DeviceScanListener deviceListener;

    public void setToolbarEnabled(boolean toolbarEnabled) {
        this.toolbarEnabled = toolbarEnabled;
    }

    public boolean getToolbarEnabled() {
        return toolbarEnabled;
    }

    /**
     * Replaces any earlier listener; passing null detaches the current one.
     */
    public void setDeviceListener(DeviceScanListener listener) {
        this.deviceListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ah);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draw behind a transparent status bar and size the placeholder view to its height
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            statusBarView = findViewById(R.id.oo);
            final ViewGroup.LayoutParams statusParams = statusBarView.getLayoutParams();
            // Sizes the placeholder to the status bar height so the content below it starts under
            // the bar.
            statusParams.height = DensityUtil.getStatusBarHeight(getResources());
            statusBarView.requestLayout();
        }
        // Extras are read before any receiver is registered, so from, isEntry and hasNetError are
        // set before a broadcast can use them.
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getIntExtra("from", 0);
            isEntry = intent.getBooleanExtra("entry", false);
            if (isEntry) {
                EventBus.getInstance().post(new EventBus.EntryEvent());
            }
            hasNetError = intent.getBooleanExtra("net_err", false);
        }
        // Registers for CacheHolder events so onSwitchSuccess can close the screen; undone in
        // onPause when finishing and in onDestroy.
        CacheHolder.getInstance().register(this);
        panelView = findViewById(R.id.mk);
        // Deferred until after layout because the measured height is 0 before the first pass,
        // which would leave the panel on screen.
        panelView.post(new Runnable() {
            @Override
            public void run() {
                panelView.setTranslationY(panelView.getMeasuredHeight());
            }
        });
        // Clicking this view asks AppSettingsUtil to enable Bluetooth.
        findViewById(R.id.p5).setOnClickListener(new NavigationClickListener());
        setupToolbar();
        // The modules start before ScanPageFragment is attached, so callbacks that arrive before a
        // fragment calls setDeviceListener are not forwarded.
        modules = new ArrayList<>();
        WifiBluetoothConnector wifiBluetoothConnector = new WifiBluetoothConnector(this);
        wifiBluetoothConnector.setListener(this);
        modules.add(wifiBluetoothConnector);
        WifiDirectManager wifiDirectManager = new WifiDirectManager(this);
        wifiDirectManager.setListener(this);
        modules.add(wifiDirectManager);
        for (WifiConnectorBase item : modules) {
            item.start();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ex, new ScanPageFragment())
                .commitAllowingStateLoss();
        // On "connect_success" it logs the result, adds the reconnect event when from is -2, and
        // opens SendActivity with the current host (plus "entry" when in entry mode) before
        // finishing.
        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("connect_success".equals(action)) {
                    Analytics.logEvent("Connect_Result", "Connect_Success");
                    if (from == -2) {
                        Analytics.logEvent("Transfer_Interrupt", "Reconnect_Success");
                    }
                    Intent sendIntent = new Intent(ScanActivityNew.this, SendActivity.class);
                    if (isEntry) {
                        sendIntent.putExtra("entry", true);
                    }
                    sendIntent.putExtra("host", WifiHelper.getInstance().getHost());
                    startActivity(sendIntent);
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(App.getContext())
                .registerReceiver(connectReceiver, new IntentFilter("connect_success"));
        // A missing "info" extra is logged as a timeout and leaves the held user info unchanged.
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UserInfo info = intent.getParcelableExtra("info");
                if (info != null) {
                    LogUtils.log("get_info_", info.toString());
                    UserInfoHolder.getInstance().setUserInfo(info);
                } else {
                    LogUtils.log("get_info_", "Time out.........");
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userInfoReceiver,
                new IntentFilter("get_user_info"));
        stateReceiver = new StateReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(stateReceiver, stateReceiver.createFilter());
        Analytics.logEvent("ScreenView", "SendView_Detect");
        // Logs which side of Android 8 the sending device is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Analytics.logEvent("ConnectAndroidSyS", "Send_8+");
        } else {
            Analytics.logEvent("ConnectAndroidSyS", "Send_8-");
        }
    }

    @EventSubscribe
    public void onSwitchSuccess(CacheHolder.Placeholder event) {
        finish();
    }

    public boolean isEntry() {
        return isEntry;
    }

    public boolean hasNetError() {
        return hasNetError;
    }

    @Override
    public void onDeviceFound(Device device) {
        if (deviceListener != null) {
            deviceListener.onDeviceFound(device);
        }
    }

    @Override
    public void onDevicesUpdated(List<Device> devices) {
        if (deviceListener != null) {
            deviceListener.onDevicesUpdated(devices);
        }
    }

    @Override
    public void onScanFinished() {
        if (deviceListener != null) {
            deviceListener.onScanFinished();
        }
    }

    /**
     * Asks each module to cancel its scan timeout.
     */
    public void stopScanning() {
        for (WifiConnectorBase item : modules) {
            item.cancelScanTimeout();
        }
    }

    /**
     * Starts discovery on each module, Bluetooth-based first.
     */
    public void startScanning() {
        for (WifiConnectorBase item : modules) {
            item.startDiscovery();
        }
    }

    /**
     * Notifies each module that scanning has stopped.
     */
    public void resetScanning() {
        for (WifiConnectorBase item : modules) {
            item.onScanStopped();
        }
    }

    /**
     * Static, so it holds no reference to the activity.
     */
    static class NavigationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            AppSettingsUtil.enableBluetooth();
        }
    }

    /**
     * Needs setContentView to have run; after setSupportActionBar the action bar exists, so the
     * unchecked getSupportActionBar calls rely on that order.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.on);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.hr);
        // The invite view is pinned to the toolbar's right edge, 23 dp tall with a 10 dp right
        // margin; one child is hidden, the label text is set, and a tap opens InviteActivity.
        inviteView = LayoutInflater.from(this).inflate(R.layout.bs, null, false);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                DensityUtil.dpToPx(this, 23.0F));
        lp.rightMargin = DensityUtil.dpToPx(this, 10.0F);
        lp.gravity = Gravity.RIGHT;
        toolbar.addView(inviteView, lp);
        inviteView.findViewById(R.id.g4).setVisibility(View.GONE);
        ((TextView) inviteView.findViewById(R.id.i3)).setText(R.string.dt);
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ScanActivityNew.this, InviteActivity.class));
            }
        });
    }

    /**
     * Safe to call before setupToolbar has run, because a null inviteView is skipped.
     */
    public void setInviteVisible(boolean visible) {
        if (inviteView != null) {
            inviteView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setToolbarTitleColor(int color) {
        if (toolbar != null) {
            toolbar.setTitleTextColor(color);
        }
    }

    /**
     * Paints the status-bar placeholder too, so the area behind the transparent status bar matches
     * the toolbar.
     */
    public void setToolbarColor(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
        if (statusBarView != null) {
            statusBarView.setBackgroundColor(color);
        }
    }

    public void setHomeIndicator(int res) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setHomeAsUpIndicator(res);
        }
    }

    /**
     * A null action bar is ignored.
     */
    public void setTitle2(String title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    /**
     * Hands the selected device to the connect method of each module, whichever one discovered it.
     */
    public void notifyDeviceSelected(Device device) {
        for (WifiConnectorBase item : modules) {
            item.connect(device);
        }
    }

    /**
     * Returns the WifiBluetoothConnector's lookup for the hotspot, which may itself be null; the
     * final null is reached only if no such module is in the list.
     */
    public DeviceInfo findTransferItem(String hotspot) {
        for (WifiConnectorBase item : modules) {
            if (item instanceof WifiBluetoothConnector) {
                return ((WifiBluetoothConnector) item).findDeviceInfo(hotspot);
            }
        }
        return null;
    }

    /**
     * The banner container is looked up once, and only when the "Banner" ad is enabled and the
     * user is not pro; it is stored but not filled here.
     */
    @Override
    public void onResume() {
        super.onResume();
        for (WifiConnectorBase item : modules) {
            item.resume();
        }
        if (AdConfig.getInstance().isAdEnabled("Banner") && !ProUtils.isPro()) {
            if (bannerContainer == null) {
                bannerContainer = findViewById(R.id.b1);
            }
        }
    }

    /**
     * Modules pause on every pause; the receivers and CacheHolder registration are released here
     * only when the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (WifiConnectorBase item : modules) {
            item.pause();
        }
        if (isFinishing()) {
            CacheHolder.getInstance().unregister(this);
            releaseReceivers();
        }
    }

    /**
     * Each receiver is unregistered at most once because its field is nulled afterwards, so
     * calling this again from onDestroy does nothing more.
     */
    private void releaseReceivers() {
        if (connectReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
        if (userInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userInfoReceiver);
            userInfoReceiver = null;
        }
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Stops each module; this is the only place they are stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (WifiConnectorBase item : modules) {
            item.stop();
        }
        if (panelView != null) {
            panelView.setOnClickListener(null);
        }
        CacheHolder.getInstance().unregister(this);
        releaseReceivers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button logs a click and goes through onBackPressed, so entry-mode
        // handling also applies to it.
        if (item.getItemId() == android.R.id.home) {
            Analytics.logEvent("Click_Send", "DetectClick_Back");
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In entry mode it clears TaskManager, opens MainActivity unless hasNetError is set, and
     * finishes; otherwise it falls back to default back handling.
     */
    @Override
    public void onBackPressed() {
        if (isEntry) {
            TaskManager.getInstance().clear();
            if (!hasNetError) {
                startActivity(new Intent(ScanActivityNew.this, MainActivity.class));
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * If a "_connect" fragment is present, a fresh ScanPageFragment replaces it synchronously
     * first, so the back-stack entry "oreo" returns to the scan page rather than the connecting
     * page.
     */
    public void showManualConnect(String address) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("_connect");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.ex, new
                    ScanPageFragment()).commitNowAllowingStateLoss();
        }
        DeviceConnectFragment connectFragment = new DeviceConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ssid", address);
        bundle.putBoolean("new_scan", true);
        connectFragment.setArguments(bundle);
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("oreo");
        ft.replace(R.id.ex, connectFragment).commitAllowingStateLoss();
    }

    /**
     * Both arguments fall back to the Wi-Fi Direct device name and then to "": a device with null
     * SSID and null name whose P2P name is "Phone A" yields ssid "Phone A" and name "Phone A".
     */
    public void showConnectFragment(Device device) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ssid", device.getSsid() != null ? device.getSsid() : device.getP2pDevice() ==
                null ?
                "" : device.getP2pDevice().deviceName);
        bundle.putString("name", device.getName() != null ?
                device.getName() : device.getP2pDevice() == null ? "" : device.getP2pDevice().deviceName);
        bundle.putBoolean("new_connect", true);
        fragment.setArguments(bundle);
        // Tagged "_connect" so showManualConnect can find it; it is not added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.ex, fragment, "_connect")
                .commitAllowingStateLoss();
    }

    /**
     * Replaces the container with a fresh scan page carrying "timeout" = 2; no back-stack entry is
     * added.
     */
    public void showTimeoutFragment() {
        LogUtils.log("shfowe", "timeout");
        ScanPageFragment fragment = new ScanPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("timeout", 2);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.ex, fragment).commitAllowingStateLoss();
    }

    /**
     * Not cancelable, so the user must press a button; the positive button dismisses the dialog
     * and opens this app's settings page.
     */
    public void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.f5)
                .setMessage(R.string.f6)
                .setPositiveButton(R.string.f2 , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppSettingsUtil.openAppSettings(getPackageName(), ScanActivityNew.this);
                    }
                })
                .setNegativeButton(R.string.b2, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Makes the panel visible, then animates translationY from its measured height to 0 over 200
     * ms; with a 300 px panel it moves from 300 to 0.
     */
    public void slideInPanel() {
        if (panelView != null) {
            panelView.setVisibility(View.VISIBLE);
            int deltaHeight = panelView.getMeasuredHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(panelView, "translationY", deltaHeight, 0);
            animator.setDuration(200);
            animator.start();
        }
    }

    /**
     * Animates back down to the measured height without hiding the view, so it stays VISIBLE below
     * the visible area.
     */
    public void slideOutPanel() {
        if (panelView != null) {
            int deltaHeight = panelView.getMeasuredHeight();
            ObjectAnimator animator = ObjectAnimator.ofFloat(panelView, "translationY", 0, deltaHeight);
            animator.setDuration(200);
            animator.start();
        }
    }

    // Reacts to bluetooth, connection and GPS state broadcasts
    class StateReceiver extends BroadcastReceiver {

        /**
         * Holds the filter last built by createFilter.
         */
        IntentFilter filter;

        /**
         * Each call builds a new filter for the five state actions this receiver handles.
         */
        public IntentFilter createFilter() {
            filter = new IntentFilter();
            filter.addAction("com.inshare.action_bluetooth_closed");
            filter.addAction("com.inshare.action_bluetooth_open");
            filter.addAction("com.inshare.action_connect");
            filter.addAction("com.inshare.action_connect_error");
            filter.addAction("com.inshare.action_open_gps");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "com.inshare.action_bluetooth_closed":
                    slideInPanel();
                    break;
                case "com.inshare.action_bluetooth_open":
                    slideOutPanel();
                    break;
                // Code -18 routes to manual connect using the "ssid" extra and skips the
                // connecting page; any other code shows the connecting page for the "device"
                // extra.
                case "com.inshare.action_connect":
                    Device device = intent.getParcelableExtra("device");
                    int code = intent.getIntExtra("extra_code", 0);
                    if (code == -18) {
                        Log.i("fpjwpoejf", "connect: qr connect");
                        showManualConnect(intent.getStringExtra("ssid"));
                        return;
                    }
                    showConnectFragment(device);
                    break;
                // Codes -20 and -21 open manual connect; -19 shows the timeout page only when
                // "type" is 2; any other error is ignored.
                case "com.inshare.action_connect_error":
                    int errCode = intent.getIntExtra("extra_code", 0);
                    int type = intent.getIntExtra("type", 0);
                    if (errCode == -20 || errCode == -21) {
                        Log.i("fpjwpoejf", "connect: err connect");
                        showManualConnect(intent.getStringExtra("ssid"));
                    } else if (errCode == -19 && type == 2) {
                        showTimeoutFragment();
                    }
                    break;
                // Shows the settings dialog.
                case "com.inshare.action_open_gps":
                    showSettingsDialog();
                    break;
            }
        }
    }

}
