/*
 * Walks the user through the device state one transfer mode needs: location permission, GPS,
 * Wi-Fi, Bluetooth, hotspot state and, on Android 6 to 7.1, write-settings access. It shows a row
 * with a tip and a fix button for each missing item, then moves to the next screen once everything
 * is ready. onCreate reads the mode extra, binds the rows, lets a per-mode update method set their
 * first visibility and registers four system-state receivers. Those receivers, onResume,
 * permission results and returns from settings screens all call refreshPermissionState, which
 * tests the mode's conditions and hands off through proceedToNextPage. The hasNavigated latch
 * allows one hand-off per resume.
 */
package com.Game.Share.File.Transfer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Game.Share.File.Transfer.server.HotspotService;
import com.Game.Share.File.Transfer.view.PermissionTipDialog;

import app.transfer.AppSettingsUtil;
import app.transfer.Analytics;
import app.transfer.ApAddressHelper;
import app.transfer.HotspotManager;
import app.transfer.NetworkStateRestorer;
import app.transfer.PrefsHelper;
import app.transfer.ScanActivityChooser;
import app.transfer.WifiHelper;

/**
 * Every tappable row and button registers this activity as its listener, so all taps arrive in
 * onClick and are told apart by view id.
 */
public class ConnectionCheckActivity extends ParentActivity implements View.OnClickListener {

    private TextView quoteHintText;
    /**
     * Read from the "code" extra, -1 when absent. It picks the initial layout branch, the
     * readiness test in refreshPermissionState and the target screen in proceedToNextPage. Values
     * 1 and 2 are logged as the send and receive views, 3 leads to the web-share screen, 4 to the
     * Wi-Fi mode screen, and 5 shares the waiting screen with 2.
     */
    public int mode;
    public View bluetoothButton;
    public View bluetoothEnableButton;
    private BroadcastReceiver bluetoothReceiver;
    public View bluetoothOffPanel;
    public View bluetoothOnPanel;
    public View bluetoothTip;
    public View gpsButton;
    public View gpsEnabledPanel;
    public View gpsSettingsButton;
    public View gpsTip;
    /**
     * Passed on unchanged as the "entry" extra to every screen proceedToNextPage opens except the
     * waiting screen.
     */
    private boolean isEntry;
    private View locationButton;
    private View locationGrantedPanel;
    private BroadcastReceiver locationReceiver;
    private View locationRequestButton;
    private TextView locationText;
    public View hotspotButton;
    public View hotspotStopButton;
    public View hotspotStoppedPanel;
    public View hotspotTip;
    private BroadcastReceiver hotspotReceiver;
    /**
     * From the "source" extra, default 0; only forwarded to the web-share and Wi-Fi mode screens.
     */
    private int sourcePage;
    /**
     * Created only when a one-time tip dialog is posted in onPostCreate and null otherwise, which
     * releaseReceivers checks before clearing its queue.
     */
    private Handler tipHandler;
    private View writeSettingsDescription;
    private View writeSettingsGranted;
    private View writeSettingsPanel;
    private View writeSettingsButton;
    public View wifiButton;
    public View wifiEnableButton;
    public View wifiOffPanel;
    public View wifiOnPanel;
    public View wifiTip;
    private BroadcastReceiver wifiReceiver;
    String TAG = "_ConnectionCheckActivity_";
    /**
     * Navigation latch: proceedToNextPage returns early while it is true. onResume clears it, and
     * onPause sets it so receivers that stay registered while paused cannot start another screen.
     */
    boolean hasNavigated;
    /**
     * True when the current mode still needs location access on this Android version; computed
     * once in onCreate.
     */
    private boolean locationPermissionNeeded;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3);

        mode = getIntent().getIntExtra("code", -1);
        isEntry = getIntent().getBooleanExtra("entry", false);
        sourcePage = getIntent().getIntExtra("source", 0);
        // The toolbar must become the action bar before the getSupportActionBar calls below, which
        // would otherwise have no bar to configure; the home arrow they enable is handled in
        // onOptionsItemSelected.
        setSupportActionBar(findViewById(R.id.on));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        this.gpsButton = findViewById(R.id.f4);
        this.gpsButton.setOnClickListener(this);
        this.gpsSettingsButton = findViewById(R.id.io);
        this.gpsSettingsButton.setOnClickListener(this);
        this.gpsTip = findViewById(R.id.f5);
        this.gpsEnabledPanel = findViewById(R.id.f8);

        this.locationButton = findViewById(R.id.hq);
        this.locationButton.setOnClickListener(this);
        this.locationRequestButton = findViewById(R.id.ip);
        this.locationRequestButton.setOnClickListener(this);
        this.locationText = findViewById(R.id.hn);
        this.locationGrantedPanel = findViewById(R.id.ho);

        this.wifiButton = findViewById(R.id.q6);
        this.wifiButton.setOnClickListener(this);
        this.wifiEnableButton = findViewById(R.id.iq);
        this.wifiEnableButton.setOnClickListener(this);
        this.wifiTip = findViewById(R.id.q7);
        this.wifiOnPanel = findViewById(R.id.q2);
        this.wifiOffPanel = findViewById(R.id.q4);

        this.bluetoothButton = findViewById(R.id.be);
        this.bluetoothButton.setOnClickListener(this);
        this.bluetoothEnableButton = findViewById(R.id.in);
        this.bluetoothEnableButton.setOnClickListener(this);
        this.bluetoothTip = findViewById(R.id.b9);
        this.bluetoothOnPanel = findViewById(R.id.b_);
        this.bluetoothOffPanel = findViewById(R.id.bc);

        this.hotspotButton = findViewById(R.id.fy);
        this.hotspotButton.setOnClickListener(this);
        this.hotspotStopButton = findViewById(R.id.cg);
        this.hotspotStopButton.setOnClickListener(this);
        this.hotspotTip = findViewById(R.id.fr);
        this.hotspotStoppedPanel = findViewById(R.id.fs);

        this.writeSettingsPanel = findViewById(R.id.qb);
        this.writeSettingsPanel.setOnClickListener(this);
        this.writeSettingsButton = findViewById(R.id.ir);
        this.writeSettingsButton.setOnClickListener(this);
        this.writeSettingsDescription = findViewById(R.id.qc);
        this.writeSettingsGranted = findViewById(R.id.qd);
        // The view with this id is not a row; its tap only opens PermissionExpActivity and logs a
        // help event.
        findViewById(R.id.bh).setOnClickListener(this);

        // Hidden for every mode except 1, so its contents only appear in the first branch below.
        View sendOnlyView = findViewById(R.id.k4);
        this.quoteHintText = findViewById(R.id.fm);

        // Highlight the quoted part of the hint text
        String textContent = this.quoteHintText.getText().toString();
        // The two ends are searched separately: the opening mark from the front, the closing mark
        // from the back. Example: for the text Tap "Allow" the open index is 4 and the close index
        // is 10, so the span covers indices 5 to 9, the word Allow, without the marks.
        int openQuoteIndex = findOpenQuoteIndex(textContent);
        int closeQuoteIndex = findCloseQuoteIndex(textContent);
        // With a single mark, both finders return the same index; with none, both return -1. In
        // either case the text is left unstyled rather than given an empty or reversed span.
        if (openQuoteIndex != -1 && closeQuoteIndex != -1 && openQuoteIndex < closeQuoteIndex) {
            SpannableString spannable = new SpannableString(textContent);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ag)), openQuoteIndex + 1, closeQuoteIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.quoteHintText.setText(spannable);
        }

        // Each branch sets only the starting visibility of the rows from the current device state;
        // later changes come from the receivers. Mode 3 and any unknown value, including the -1
        // default, take the final branch.
        if (this.mode == 1) {
            this.updateSendViewsMarshmallow();
            this.locationText.setText(R.string.fo);
            Analytics.logEvent("ScreenView", "SendView_Permissions");
        } else if (this.mode == 2) {
            sendOnlyView.setVisibility(View.GONE);
            this.locationText.setText(R.string.fp);
            // This is the only branch whose update method calls refreshPermissionState during
            // onCreate, so an already ready device can be handed on before the receivers below are
            // registered.
            this.updateReceiveViews();
            Analytics.logEvent("ScreenView", "ReceiveView_Permissions");
        } else if (this.mode == 4) {
            sendOnlyView.setVisibility(View.GONE);
            this.updateHotspotModeViews();
        } else if (this.mode == 5) {
            sendOnlyView.setVisibility(View.GONE);
            this.updateSendViewsOreo();
            this.locationText.setText(R.string.fo);
        } else {
            sendOnlyView.setVisibility(View.GONE);
            this.locationText.setText(R.string.fp);
            this.updateIdleViews();
        }

        // && binds tighter than ||, so this reads as: mode 1 or 5 on Android 6+ without both
        // permissions, or mode 2 or 3 on Android 8+ without them. Example: mode 3 on Android 7
        // gives false even when the permission is missing.
        locationPermissionNeeded = (mode == 1 || mode == 5) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermission())
                || ((mode == 2 || mode == 3) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasLocationPermission());

        // The Wi-Fi state broadcast is sticky, so its receiver runs once soon after registration
        // with the current state and can already call refreshPermissionState.
        registerWifiReceiver();
        registerLocationReceiver();
        registerBluetoothReceiver();
        registerWifiApReceiver();
        NetworkStateRestorer.start();
    }

    /**
     * Both coarse and fine location must be granted; holding coarse alone counts as missing.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Mode 1 and all other modes keep separate "already shown" flags. The tip dialog therefore
        // appears at most once for mode 1 and once for all other modes together. Each flag is
        // written only after show2 has run.
        if (this.mode == 1) {
            if (!PrefsHelper.getBoolean("perm_showed_s", false)) {
                // Posting defers the dialog until the current lifecycle step has finished, so it
                // opens over a fully created activity.
                this.tipHandler = new Handler();
                this.tipHandler.post(new Runnable() {
                    public void run() {
                        PermissionTipDialog dialog = new PermissionTipDialog(ConnectionCheckActivity.this, ConnectionCheckActivity.this.mode, false);
                        dialog.show2();
                        PrefsHelper.putBoolean("perm_showed_s", true);
                    }
                });
            }
        } else if (!PrefsHelper.getBoolean("perm_showed_r", false)) {
            this.tipHandler = new Handler();
            this.tipHandler.post(new Runnable() {
                public void run() {
                    PermissionTipDialog dialog = new PermissionTipDialog(ConnectionCheckActivity.this, ConnectionCheckActivity.this.mode, false);
                    dialog.show2();
                    PrefsHelper.putBoolean("perm_showed_r", true);
                }
            });
        }
    }

    /**
     * Tries the ASCII double quote first, then other opening quotation marks, then the apostrophe.
     * The first kind found anywhere wins, even if a later kind appears earlier in the text.
     * Returns -1 when none occurs.
     */
    private int findOpenQuoteIndex(String text) {
        int index = text.indexOf("\"");
        if (index == -1) {
            index = text.indexOf("\u201e");
        }
        if (index == -1) {
            index = text.indexOf("\u00ab");
        }
        if (index == -1) {
            index = text.indexOf("\u300c");
        }
        if (index == -1) {
            index = text.indexOf("'");
        }
        return index;
    }

    /**
     * Mirrors findOpenQuoteIndex with lastIndexOf and the closing marks, in the same order of
     * kinds, so a text quoted with one pair of ASCII marks gets matching ends.
     */
    private int findCloseQuoteIndex(String text) {
        int index = text.lastIndexOf("\"");
        if (index == -1) {
            index = text.lastIndexOf("\u201c");
        }
        if (index == -1) {
            index = text.lastIndexOf("\u00bb");
        }
        if (index == -1) {
            index = text.lastIndexOf("\u300d");
        }
        if (index == -1) {
            index = text.lastIndexOf("'");
        }
        return index;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The latch is cleared first so the refresh below can navigate. Returning from any
        // settings screen lands here, so changes made there are picked up.
        this.hasNavigated = false;
        // Re-read on every resume, because write-settings access is granted on a system screen and
        // no registered broadcast reports it.
        updateWriteSettingsVisibility();
        refreshPermissionState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() runs, and the item is still passed to the superclass, whose return value is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void registerWifiApReceiver() {
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        this.hotspotReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The broadcast is acted on only on Android 8+; a missing state extra reads as -1
                // and matches neither branch.
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int state = intent.getIntExtra("wifi_state", -1);
                    // State 13 shows the hotspot row, its tip and its stop button. While Wi-Fi is
                    // off, the Wi-Fi enable button is disabled, the same rule the send update
                    // methods apply when a hotspot is active on Android 8+.
                    if (state == 13) {
                        ConnectionCheckActivity.this.hotspotButton.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.hotspotTip.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.hotspotStopButton.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.hotspotStoppedPanel.setVisibility(View.GONE);
                        if (!WifiHelper.getInstance().isWifiEnabled()) {
                            ConnectionCheckActivity.this.wifiEnableButton.setEnabled(false);
                        }
                        ConnectionCheckActivity.this.refreshPermissionState();
                    } else if (state == 11) {
                        ConnectionCheckActivity.this.hotspotStopButton.setVisibility(View.GONE);
                        ConnectionCheckActivity.this.hotspotStoppedPanel.setVisibility(View.VISIBLE);
                        if (!WifiHelper.getInstance().isWifiEnabled()) {
                            ConnectionCheckActivity.this.wifiEnableButton.setEnabled(true);
                        }
                        ConnectionCheckActivity.this.hideHotspotTip();
                    }
                }
            }
        };
        registerReceiver(this.hotspotReceiver, filter);
    }

    private void registerWifiReceiver() {
        this.wifiReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                    // A missing extra reads as -1, so it and the intermediate enabling and
                    // disabling states fall through both branches.
                    int state = intent.getIntExtra("wifi_state", -1);
                    // The refresh runs first and may finish the screen before the views below
                    // change.
                    if (state == WifiManager.WIFI_STATE_ENABLED) {
                        ConnectionCheckActivity.this.refreshPermissionState();
                        ConnectionCheckActivity.this.wifiEnableButton.setVisibility(View.GONE);
                        ConnectionCheckActivity.this.wifiOnPanel.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.wifiOffPanel.setVisibility(View.GONE);
                        ConnectionCheckActivity.this.hideWifiTip();
                    } else if (state == WifiManager.WIFI_STATE_DISABLED && ConnectionCheckActivity.this.mode != 2 && ConnectionCheckActivity.this.mode != 3) {
                        ConnectionCheckActivity.this.refreshPermissionState();
                        ConnectionCheckActivity.this.wifiButton.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.wifiTip.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.wifiEnableButton.setVisibility(View.VISIBLE);
                        ConnectionCheckActivity.this.wifiOnPanel.setVisibility(View.GONE);
                    }
                } else if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                }
            }
        };
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        registerReceiver(this.wifiReceiver, filter);
    }

    private void registerLocationReceiver() {
        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        this.locationReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
                    // Together the two tests skip the update for mode 1 below Android 6 and for
                    // mode 2 below Android 8, where those modes hide the GPS row. Every other mode
                    // refreshes here on each provider change.
                    if (ConnectionCheckActivity.this.mode != 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ConnectionCheckActivity.this.mode != 2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ConnectionCheckActivity.this.refreshPermissionState();
                            boolean gpsEnabled = AppSettingsUtil.isGpsEnabled(ConnectionCheckActivity.this);
                            if (!gpsEnabled) {
                                ConnectionCheckActivity.this.gpsButton.setVisibility(View.VISIBLE);
                                ConnectionCheckActivity.this.gpsTip.setVisibility(View.VISIBLE);
                            } else {
                                ConnectionCheckActivity.this.hideGpsTip();
                            }
                            ConnectionCheckActivity.this.gpsSettingsButton.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
                            ConnectionCheckActivity.this.gpsEnabledPanel.setVisibility(gpsEnabled ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        };
        registerReceiver(this.locationReceiver, filter);
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        this.bluetoothReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    // Skipped for mode 2 below Android 8, where that mode hides the Bluetooth row.
                    // The readiness check runs before the new state is read, so a ready device may
                    // leave before this row updates.
                    if (ConnectionCheckActivity.this.mode != 2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ConnectionCheckActivity.this.refreshPermissionState();
                        int btState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                        // Intermediate turning-on and turning-off states change nothing.
                        if (btState == BluetoothAdapter.STATE_ON) {
                            ConnectionCheckActivity.this.bluetoothEnableButton.setVisibility(View.GONE);
                            ConnectionCheckActivity.this.bluetoothOnPanel.setVisibility(View.VISIBLE);
                            ConnectionCheckActivity.this.bluetoothOffPanel.setVisibility(View.GONE);
                            ConnectionCheckActivity.this.hideBluetoothTip();
                        } else if (btState == BluetoothAdapter.STATE_OFF) {
                            ConnectionCheckActivity.this.bluetoothButton.setVisibility(View.VISIBLE);
                            ConnectionCheckActivity.this.bluetoothTip.setVisibility(View.VISIBLE);
                            ConnectionCheckActivity.this.bluetoothEnableButton.setVisibility(View.VISIBLE);
                            ConnectionCheckActivity.this.bluetoothOnPanel.setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
        registerReceiver(this.bluetoothReceiver, filter);
    }

    /**
     * Starting layout for mode 1. Location and GPS rows apply from Android 6. Satisfied items are
     * hidden, and each missing item is also logged as an analytics event.
     */
    private void updateSendViewsMarshmallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.hasLocationPermission()) {
                this.locationButton.setVisibility(View.GONE);
                this.locationText.setVisibility(View.GONE);
            } else {
                this.locationButton.setVisibility(View.VISIBLE);
                this.locationText.setVisibility(View.VISIBLE);
                Analytics.logEvent("Permission_Send", "Location");
            }
            boolean gpsEnabled = AppSettingsUtil.isGpsEnabled(this);
            this.gpsButton.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            this.gpsTip.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            if (!gpsEnabled) {
                Analytics.logEvent("Permission_Send", "GPS");
            }
        } else {
            // Below Android 6 there is no runtime permission or GPS check, so both rows are hidden
            // outright.
            this.gpsButton.setVisibility(View.GONE);
            this.gpsTip.setVisibility(View.GONE);
            this.locationButton.setVisibility(View.GONE);
            this.locationText.setVisibility(View.GONE);
        }

        boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
        this.bluetoothButton.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
        this.bluetoothTip.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
        if (!bluetoothEnabled) {
            Analytics.logEvent("Permission_Send", "Bluetooth");
        }

        boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
        this.wifiButton.setVisibility(wifiEnabled ? View.GONE : View.VISIBLE);
        this.wifiTip.setVisibility(wifiEnabled ? View.GONE : View.VISIBLE);
        if (!wifiEnabled) {
            // On Android 8+ the enable button is disabled while a hotspot is active; below Android
            // 8 it stays enabled. Example: Android 9 with Wi-Fi off and a hotspot on gives
            // setEnabled(false).
            this.wifiEnableButton.setEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !HotspotManager.getInstance().isWifiApEnabled());
        }
        if (!wifiEnabled) {
            Analytics.logEvent("Permission_Send", "WiFi");
        }

        boolean hotspotEnabled = HotspotManager.getInstance().isWifiApEnabled();
        // The hotspot row stays as laid out only on Android 8+ with a hotspot active. This matches
        // refreshPermissionState, which will not move on in mode 1 while one is active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hotspotEnabled) {
            this.hotspotButton.setVisibility(View.GONE);
            this.hotspotTip.setVisibility(View.GONE);
        } else {
            Analytics.logEvent("Permission_Send", "Hotspot");
        }

        // Write-settings rows never apply to this mode.
        this.writeSettingsPanel.setVisibility(View.GONE);
        this.writeSettingsDescription.setVisibility(View.GONE);
    }

    /**
     * Same layout as updateSendViewsMarshmallow, used for mode 5, except that the location and GPS
     * rows start at Android 8 rather than 6.
     */
    private void updateSendViewsOreo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.hasLocationPermission()) {
                this.locationButton.setVisibility(View.GONE);
                this.locationText.setVisibility(View.GONE);
            } else {
                this.locationButton.setVisibility(View.VISIBLE);
                this.locationText.setVisibility(View.VISIBLE);
                Analytics.logEvent("Permission_Send", "Location");
            }
            boolean gpsEnabled = AppSettingsUtil.isGpsEnabled(this);
            this.gpsButton.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            this.gpsTip.setVisibility(gpsEnabled ? View.GONE : View.VISIBLE);
            if (!gpsEnabled) {
                Analytics.logEvent("Permission_Send", "GPS");
            }
        } else {
            this.gpsButton.setVisibility(View.GONE);
            this.gpsTip.setVisibility(View.GONE);
            this.locationButton.setVisibility(View.GONE);
            this.locationText.setVisibility(View.GONE);
        }

        boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
        this.bluetoothButton.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
        this.bluetoothTip.setVisibility(bluetoothEnabled ? View.GONE : View.VISIBLE);
        if (!bluetoothEnabled) {
            Analytics.logEvent("Permission_Send", "Bluetooth");
        }

        boolean wifiEnabled = WifiHelper.getInstance().isWifiEnabled();
        this.wifiButton.setVisibility(wifiEnabled ? View.GONE : View.VISIBLE);
        this.wifiTip.setVisibility(wifiEnabled ? View.GONE : View.VISIBLE);
        if (!wifiEnabled) {
            this.wifiEnableButton.setEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !HotspotManager.getInstance().isWifiApEnabled());
        }
        if (!wifiEnabled) {
            Analytics.logEvent("Permission_Send", "WiFi");
        }

        boolean hotspotEnabled = HotspotManager.getInstance().isWifiApEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hotspotEnabled) {
            this.hotspotButton.setVisibility(View.GONE);
            this.hotspotTip.setVisibility(View.GONE);
        } else {
            Analytics.logEvent("Permission_Send", "Hotspot");
        }

        this.writeSettingsPanel.setVisibility(View.GONE);
        this.writeSettingsDescription.setVisibility(View.GONE);
    }

    /**
     * Layout for mode 3 and unknown modes. Bluetooth and Wi-Fi rows are always hidden, and the
     * other rows are hidden only once satisfied. Below Android 6 those other rows are left as
     * inflated.
     */
    private void updateIdleViews() {
        this.bluetoothButton.setVisibility(View.GONE);
        this.bluetoothTip.setVisibility(View.GONE);
        this.wifiButton.setVisibility(View.GONE);
        this.wifiTip.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppSettingsUtil.isGpsEnabled(this)) {
                this.gpsButton.setVisibility(View.GONE);
                this.gpsTip.setVisibility(View.GONE);
            }
            if (!HotspotManager.getInstance().isWifiApEnabled()) {
                this.hotspotButton.setVisibility(View.GONE);
                this.hotspotTip.setVisibility(View.GONE);
            }
            if (this.hasLocationPermission()) {
                this.locationButton.setVisibility(View.GONE);
                this.locationText.setVisibility(View.GONE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            this.gpsButton.setVisibility(View.GONE);
            this.gpsTip.setVisibility(View.GONE);
            this.hotspotButton.setVisibility(View.GONE);
            this.hotspotTip.setVisibility(View.GONE);
            this.locationButton.setVisibility(View.GONE);
            this.locationText.setVisibility(View.GONE);
            if (this.canWriteSettings()) {
                this.writeSettingsPanel.setVisibility(View.GONE);
                this.writeSettingsDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mode 4 layout, in which only the hotspot and Wi-Fi rows can show. Each tip copies its
     * button's visibility, so every button must be set before its tip.
     */
    private void updateHotspotModeViews() {
        this.gpsButton.setVisibility(View.GONE);
        this.gpsTip.setVisibility(View.GONE);
        this.locationButton.setVisibility(View.GONE);
        this.locationText.setVisibility(View.GONE);
        this.writeSettingsPanel.setVisibility(View.GONE);
        this.writeSettingsDescription.setVisibility(View.GONE);
        this.bluetoothButton.setVisibility(View.GONE);
        this.bluetoothTip.setVisibility(View.GONE);
        boolean hotspotEnabled = HotspotManager.getInstance().isWifiApEnabled();
        this.hotspotButton.setVisibility(hotspotEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
        this.hotspotTip.setVisibility(this.hotspotButton.getVisibility());
        // The Wi-Fi row shows only when ApAddressHelper finds no address; wifiOffPanel is always
        // hidden in this mode.
        boolean hasApAddress = ApAddressHelper.hasApAddress(this);
        this.wifiButton.setVisibility(hasApAddress ? View.GONE : View.VISIBLE);
        this.wifiTip.setVisibility(this.wifiButton.getVisibility());
        this.wifiOffPanel.setVisibility(View.GONE);
    }

    /**
     * Layout for mode 2. Wi-Fi is always hidden, and the GPS, Bluetooth and hotspot rows keep
     * their inflated visibility only on Android 8+ while their item is unmet (for hotspot: while
     * one is active). The location row is shown explicitly on Android 8+ without permission.
     */
    private void updateReceiveViews() {
        this.wifiButton.setVisibility(View.GONE);
        this.wifiTip.setVisibility(View.GONE);
        boolean gpsEnabled = AppSettingsUtil.isGpsEnabled(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !gpsEnabled) {
            Analytics.logEvent("Permission_Receive", "GPS");
        } else {
            this.gpsButton.setVisibility(View.GONE);
            this.gpsTip.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.hasLocationPermission()) {
            this.locationButton.setVisibility(View.VISIBLE);
            this.locationText.setVisibility(View.VISIBLE);
        } else {
            if (!this.hasLocationPermission()) {
                Analytics.logEvent("Permission_Receive", "Location");
            }
            this.locationButton.setVisibility(View.GONE);
            this.locationText.setVisibility(View.GONE);
        }

        boolean bluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !bluetoothEnabled) {
            Analytics.logEvent("Permission_Receive", "Bluetooth");
        } else {
            this.bluetoothButton.setVisibility(View.GONE);
            this.bluetoothTip.setVisibility(View.GONE);
        }

        boolean hotspotEnabled = HotspotManager.getInstance().isWifiApEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hotspotEnabled) {
            Analytics.logEvent("Permission_Receive", "Hotspot");
        } else {
            this.hotspotButton.setVisibility(View.GONE);
            this.hotspotTip.setVisibility(View.GONE);
        }

        // Write-settings rows are set before the refresh, so they reflect canWriteSettings if the
        // screen stays.
        this.updateWriteSettingsViews();
        this.refreshPermissionState();
    }

    /**
     * Both views are hidden whenever canWriteSettings is true, which includes every version
     * outside Android 6 to 7.1.
     */
    private void updateWriteSettingsViews() {
        boolean canWrite = this.canWriteSettings();
        this.writeSettingsDescription.setVisibility(canWrite ? View.GONE : View.VISIBLE);
        this.writeSettingsPanel.setVisibility(canWrite ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on each resume. For modes other than 1 and 4 on Android 6 to 7.1, it swaps the
     * description and button for the granted marker once access is given, leaving the panel itself
     * visible. In all other cases the panel and description are hidden.
     */
    private void updateWriteSettingsVisibility() {
        if (this.mode != 1 && this.mode != 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            boolean canWrite = this.canWriteSettings();
            this.writeSettingsGranted.setVisibility(canWrite ? View.VISIBLE : View.GONE);
            this.writeSettingsDescription.setVisibility(canWrite ? View.GONE : View.VISIBLE);
            this.writeSettingsButton.setVisibility(canWrite ? View.GONE : View.VISIBLE);
        } else {
            this.writeSettingsDescription.setVisibility(View.GONE);
            this.writeSettingsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Settings.System.canWrite is consulted only on Android 6 to 7.1. Every other version reports
     * true, so callers treat write access as granted there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Does nothing below Android 6 or when both permissions are already held. Request code 18 ties
     * the request to onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.hasLocationPermission()) {
            // With a rationale due, or on the first request while the persisted flag is unset, the
            // system dialog is requested and the flag set. When no rationale is due after an
            // earlier request, the system dialog no longer appears, so showLocationDeniedDialog
            // sends the user to app settings instead.
            if (this.shouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION")) {
                this.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 18);
                PrefsHelper.putBoolean("location_requested", true);
            } else if (PrefsHelper.getBoolean("location_requested", false)) {
                this.showLocationDeniedDialog();
            } else {
                this.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 18);
                PrefsHelper.putBoolean("location_requested", true);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, coarse location, is checked.
        if (requestCode == 18 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The granted panel replaces the request button and explanation, and the refresh may
            // then move straight on.
            this.locationGrantedPanel.setVisibility(View.VISIBLE);
            this.locationRequestButton.setVisibility(View.GONE);
            this.locationText.setVisibility(View.GONE);
            this.refreshPermissionState();
        }
    }

    /**
     * The positive button opens this app's settings page; the negative button has no listener and
     * only closes the dialog. Coming back runs onResume and a fresh check.
     */
    private void showLocationDeniedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.al)
                .setPositiveButton(R.string.i3, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettingsUtil.openAppSettings(ConnectionCheckActivity.this.getPackageName(), ConnectionCheckActivity.this);
                    }
                })
                .setNegativeButton(R.string.b2, null)
                .show();
    }

    /**
     * Like the three hide methods below, this hides only the tip and leaves the row button and
     * panels alone.
     */
    public void hideBluetoothTip() {
        this.bluetoothTip.setVisibility(View.GONE);
    }

    public void hideWifiTip() {
        this.wifiTip.setVisibility(View.GONE);
    }

    public void hideHotspotTip() {
        this.hotspotTip.setVisibility(View.GONE);
    }

    public void hideGpsTip() {
        this.gpsTip.setVisibility(View.GONE);
    }

    /**
     * The row-button ids match the fields bound in onCreate: be, f4, fy and q6 are the Bluetooth,
     * GPS, hotspot and Wi-Fi row buttons, hq the location row and qb the write-settings panel.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.be:
                // Each row button toggles its own tip.
                this.bluetoothTip.setVisibility(this.bluetoothTip.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.bh:
                this.startActivity(new Intent(this, PermissionExpActivity.class));
                Analytics.logEvent("Click_Permission", "Help");
                break;
            case R.id.cg:
                this.openTetheringSettings();
                break;
            case R.id.f4:
                this.gpsTip.setVisibility(this.gpsTip.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.fy:
                this.hotspotTip.setVisibility(this.hotspotTip.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.hq:
                this.locationText.setVisibility(this.locationText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.in:
                // The button hides itself and bluetoothOffPanel shows before the request. The
                // Bluetooth receiver later swaps in bluetoothOnPanel on STATE_ON, or restores the
                // button on STATE_OFF.
                v.setVisibility(View.GONE);
                this.bluetoothOffPanel.setVisibility(View.VISIBLE);
                this.requestBluetoothEnable();
                break;
            case R.id.io:
                this.openLocationSettings();
                break;
            case R.id.ip:
                this.requestLocationPermission();
                break;
            case R.id.iq:
                // Shows wifiOffPanel, hides the button and stops the hotspot. The Wi-Fi receiver
                // updates the row once the state reaches enabled.
                this.wifiOffPanel.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                this.stopHotspot();
                break;
            case R.id.ir:
                // Opens the system write-settings screen; the outcome is read in onResume through
                // updateWriteSettingsVisibility.
                AppSettingsUtil.openWriteSettings(this);
                break;
            case R.id.q6:
                this.wifiTip.setVisibility(this.wifiTip.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.qb:
                this.writeSettingsDescription.setVisibility(this.writeSettingsDescription.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Stops the app's hotspot service first, then opens the system tethering screen by explicit
     * component. A launch failure, such as a device without that settings class, is caught and
     * only printed, leaving the screen unchanged. Request code 52 returns through
     * onActivityResult.
     */
    private void openTetheringSettings() {
        this.stopService(new Intent(this, HotspotService.class));
        Intent intent = new Intent();
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setAction("android.intent.action.MAIN");
        ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
        intent.setComponent(component);
        try {
            this.startActivityForResult(intent, 52);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the hotspot service, then the access point through WifiHelper; any resulting
     * access-point state broadcast reaches the hotspot receiver.
     */
    private void stopHotspot() {
        this.stopService(new Intent(this, HotspotService.class));
        WifiHelper.getInstance().stopAp();
    }

    private void requestBluetoothEnable() {
        AppSettingsUtil.enableBluetooth();
    }

    private void openLocationSettings() {
        // Request code 0 is never checked, because onActivityResult refreshes for every code.
        this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rechecks after any returned screen, whatever the request or result code, because
        // settings screens report their changes only through the device state.
        this.refreshPermissionState();
    }

    /**
     * Decides readiness per mode and only ever calls proceedToNextPage, never touching the rows.
     * Mode 1 needs Wi-Fi, Bluetooth, both location permissions, GPS and no active hotspot from
     * Android 6, and nothing below. Mode 2 needs write access below Android 8, and location, GPS
     * and Bluetooth from 8. Mode 4 needs Wi-Fi. All others, including 3 and 5, need write access
     * on Android 6 to 7.1 and GPS or location from 8.
     */
    public void refreshPermissionState() {
        Log.d(TAG, "m5796B: f4806b val " + mode);
        if (mode == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.proceedToNextPage();
                return;
            }
            boolean hasLocationPermission = this.hasLocationPermission();
            boolean isGpsEnabled = AppSettingsUtil.isGpsEnabled(this);
            // Send mode only moves on while the hotspot is off.
            boolean hotspotActive = HotspotManager.getInstance().isWifiApEnabled();
            if (WifiHelper.getInstance().isWifiEnabled() && AppSettingsUtil.isBluetoothEnabled()
                    && hasLocationPermission && isGpsEnabled && !hotspotActive) {
                this.proceedToNextPage();
                return;
            }
        } else if (mode == 2) {
            boolean hasLocationPermission = this.hasLocationPermission();
            boolean isGpsEnabled = AppSettingsUtil.isGpsEnabled(this);
            boolean isBluetoothEnabled = AppSettingsUtil.isBluetoothEnabled();
            // canWriteSettings is true below Android 6, so mode 2 moves on at once there. On
            // Android 6 to 7.1 it moves on only after write access is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (this.canWriteSettings()) {
                    this.proceedToNextPage();
                }
                return;
            }
            if (hasLocationPermission && isGpsEnabled && isBluetoothEnabled) {
                this.proceedToNextPage();
                return;
            }
        } else if (mode == 4) {
            boolean isWifiEnabled = WifiHelper.getInstance().isWifiEnabled();
            if (isWifiEnabled) {
                this.proceedToNextPage();
                return;
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    if (this.canWriteSettings()) {
                        this.proceedToNextPage();
                    }
                } else {
                    this.proceedToNextPage();
                }
            } else {
                boolean isGpsEnabled = AppSettingsUtil.isGpsEnabled(this);
                boolean hasLocationPermission = this.hasLocationPermission();
                // Either condition is enough here. Example: mode 5 on Android 10 with GPS on but
                // location denied still moves on.
                if (isGpsEnabled || hasLocationPermission) {
                    this.proceedToNextPage();
                    return;
                }
            }
        }
    }

    // Diagnostic variant of refreshPermissionState: the checks only feed the log,
    // except in receive mode on Android 8+ where a ready state still moves on.
    public void logPermissionStatus() {
        // Most calls here discard their results. Mode 1 on Android 6+ returns after one log call,
        // while every other path also reaches the two shared log calls at the end.
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.hasLocationPermission();
                AppSettingsUtil.isGpsEnabled(this);
                if (WifiHelper.getInstance().isWifiEnabled()) {
                    AppSettingsUtil.isBluetoothEnabled();
                }
                HotspotManager.getInstance().isWifiApEnabled();
                Log.i("fjpewkfp", "enabled2: " + false);
                return;
            }
            WifiHelper.getInstance().isWifiEnabled();
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        } else if (mode == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.hasLocationPermission();
                HotspotManager.getInstance().isWifiApEnabled();
                Log.i("fjpewkfp", "enabled2: " + false);
            }
            WifiHelper.getInstance().isWifiEnabled();
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        } else if (mode == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isGpsEnabled = AppSettingsUtil.isGpsEnabled(this);
                boolean hasLocationPermission = this.hasLocationPermission();
                if (AppSettingsUtil.isBluetoothEnabled() && isGpsEnabled && hasLocationPermission) {
                    this.proceedToNextPage();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                this.canWriteSettings();
                HotspotManager.getInstance().isWifiApEnabled();
                Log.i("fjpewkfp", "enabled2: " + false);
            }
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        } else {
            if (mode == 4) {
                Log.i("fjpewkfp", "enabled: " + WifiHelper.getInstance().isWifiEnabled());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettingsUtil.isGpsEnabled(this);
                this.hasLocationPermission();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                this.canWriteSettings();
            }
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        }

        HotspotManager.getInstance().isWifiApEnabled();
        Log.i("fjpewkfp", "enabled2: " + false);
    }

    // Second diagnostic variant; in send mode on Android 6+ it moves on unless a hotspot is active.
    public void logPermissionStatusDetailed() {

        Log.d(TAG, "m5796B: f4806b val " + mode);

        // enabled starts true and is cleared only when a hotspot is active outside Android 6 to
        // 7.1. Since this branch runs from Android 6 up, a hotspot blocks moving on only from
        // Android 8. Example: Android 7 with a hotspot on still calls proceedToNextPage.
        boolean enabled = true;
        boolean wifiDisabled = false;
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.hasLocationPermission();
                AppSettingsUtil.isGpsEnabled(this);
                if (WifiHelper.getInstance().isWifiEnabled()) {
                    AppSettingsUtil.isBluetoothEnabled();
                }
                if (HotspotManager.getInstance().isWifiApEnabled()
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)) {
                    enabled = false;
                }
                Log.i("fjpewkfp", "enabled2: " + enabled);
                if (enabled) {
                    proceedToNextPage();
                }
                return;
            }
            // Below Android 6, mode 1 logs only whether Wi-Fi is off and then falls through to the
            // shared calls, which log the same value again.
            wifiDisabled = !WifiHelper.getInstance().isWifiEnabled();
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + wifiDisabled);
        } else if (mode == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.hasLocationPermission();
                HotspotManager.getInstance().isWifiApEnabled();
                Log.i("fjpewkfp", "enabled2: " + false);
            }
            WifiHelper.getInstance().isWifiEnabled();
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        } else if (mode == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean gpsEnabled = AppSettingsUtil.isGpsEnabled(this);
                boolean hasLocation = this.hasLocationPermission();
                if (AppSettingsUtil.isBluetoothEnabled() && !gpsEnabled && !hasLocation) {
                    this.proceedToNextPage();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                this.canWriteSettings();
                HotspotManager.getInstance().isWifiApEnabled();
                Log.i("fjpewkfp", "enabled2: " + false);
            }
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        } else {
            if (mode == 4) {
                Log.i("fjpewkfp", "enabled: " + WifiHelper.getInstance().isWifiEnabled());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppSettingsUtil.isGpsEnabled(this);
                this.hasLocationPermission();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                this.canWriteSettings();
            }
            HotspotManager.getInstance().isWifiApEnabled();
            Log.i("fjpewkfp", "enabled2: " + false);
        }
        HotspotManager.getInstance().isWifiApEnabled();
        Log.i("fjpewkfp", "final enabled2: " + wifiDisabled);
    }


    /**
     * Called from many places, so the latch lets only the first call after a resume count. Mode 1
     * opens the screen chosen by ScanActivityChooser, and modes 2 and 5 open WaitingActivity.
     * Modes 3 and 4 open their screens with the entry and source extras, and any other mode opens
     * nothing. finish() runs on every path past the latch, so this screen never stays behind the
     * next one.
     */
    private void proceedToNextPage() {

        Log.i("fjpewkfp", "done1: ");

        if (this.hasNavigated) {
            return;
        }
        this.hasNavigated = true;
        Log.i("fjpewkfp", "done: ");
        Analytics.logEvent("Click_Permission", "Next");
        Intent intent;
        if (this.mode == 1) {
            intent = new Intent(this, ScanActivityChooser.getActivityClass()).putExtra("entry", this.isEntry);
            this.startActivity(intent);
        } else if (this.mode != 2 && this.mode != 5) {
            if (this.mode == 3) {
                intent = new Intent(this, WebShareActivity.class).putExtra("entry", this.isEntry).putExtra("source", this.sourcePage);
                this.startActivity(intent);
            } else if (this.mode == 4) {
                intent = new Intent(this, WifiModeActivity.class).putExtra("entry", this.isEntry).putExtra("source", this.sourcePage);
                this.startActivity(intent);
                Log.i("fjpewkfp", "wifi mode: ");
            }
        } else {
            intent = new Intent(this, WaitingActivity.class);
            this.startActivity(intent);
        }
        this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are released early only when `isActive()` reports false; otherwise they
        // keep updating the rows while paused and are released in `onDestroy`.
        if (!isActive()) {
            this.releaseReceivers();
        }
        // Set after the receiver check, so receivers still registered cannot hand off while
        // paused; onResume clears it again.
        this.hasNavigated = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whatever onPause left registered.
        this.releaseReceivers();
    }

    /**
     * Each field is nulled after unregistering, so a second call, from onDestroy after onPause,
     * skips it; unregistering the same receiver twice throws. Clearing the handler drops a tip
     * dialog still queued from onPostCreate.
     */
    private void releaseReceivers() {
        if (this.wifiReceiver != null) {
            this.unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }
        if (this.bluetoothReceiver != null) {
            this.unregisterReceiver(this.bluetoothReceiver);
            this.bluetoothReceiver = null;
        }
        if (this.locationReceiver != null) {
            this.unregisterReceiver(this.locationReceiver);
            this.locationReceiver = null;
        }
        if (this.hotspotReceiver != null) {
            this.unregisterReceiver(this.hotspotReceiver);
            this.hotspotReceiver = null;
        }
        if (this.tipHandler != null) {
            this.tipHandler.removeCallbacksAndMessages(null);
        }
    }
}
