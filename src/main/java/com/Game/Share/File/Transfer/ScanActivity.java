package com.Game.Share.File.Transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.fragment.ConnectingFragment;
import com.Game.Share.File.Transfer.fragment.DeviceConnectFragment;
import com.Game.Share.File.Transfer.fragment.SendFragment;
import com.Game.Share.File.Transfer.info.Device;

import java.util.ArrayList;
import java.util.List;

import app.transfer.AppSettingsUtil;
import app.transfer.DeviceScanListener;
import app.transfer.EventBus;
import app.transfer.TaskManager;
import app.transfer.UserInfoHolder;
import app.transfer.WifiBluetoothConnector;
import app.transfer.WifiConnectorBase;
import app.transfer.WifiDirectManager;
import xyz.alsanex.sharesdk.sockets.UserInfo;

/**
 * The default scan screen (ScanActivityChooser), twin of ScanActivityNew for the older fragments:
 * runs WifiBluetoothConnector and WifiDirectManager, holds the devices found, hosts SendFragment
 * (arg "timeout") and shows ConnectingFragment / DeviceConnectFragment on the connectors'
 * broadcasts; on connect_success it goes on to SendActivity.
 */
public class ScanActivity extends ParentActivity implements DeviceScanListener {
    private List<WifiConnectorBase> modules;
    private List<Device> devices = new ArrayList<>();
    private DeviceScanListener deviceScanListener;
    private boolean isEntry;
    private boolean hasNetError;
    private int from;
    private BroadcastReceiver connectReceiver;
    private BroadcastReceiver userInfoReceiver;
    private BroadcastReceiver stateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Toolbar toolbar = findViewById(R.id.on);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
        getSupportActionBar().setTitle(R.string.hr);
        from = getIntent().getIntExtra("from", 0);
        isEntry = getIntent().getBooleanExtra("entry", false);
        hasNetError = getIntent().getBooleanExtra("net_err", false);
        if (isEntry) {
            EventBus.getInstance().post(new EventBus.EntryEvent());
        }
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
        showSendFragment(0);

        connectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent sendIntent = new Intent(ScanActivity.this, SendActivity.class);
                if (isEntry) {
                    sendIntent.putExtra("entry", true);
                }
                startActivity(sendIntent);
                finish();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectReceiver, new IntentFilter("connect_success"));
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UserInfo info = intent.getParcelableExtra("info");
                if (info != null) {
                    UserInfoHolder.getInstance().setUserInfo(info);
                }
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userInfoReceiver, new IntentFilter("get_user_info"));
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.inshare.action_connect".equals(action)) {
                    if (intent.getIntExtra("extra_code", 0) == -18) {
                        showManualConnect(intent.getStringExtra("ssid"));
                    } else {
                        showConnectFragment(intent.getParcelableExtra("device"));
                    }
                } else if ("com.inshare.action_connect_error".equals(action)) {
                    int errCode = intent.getIntExtra("extra_code", 0);
                    if (errCode == -20 || errCode == -21) {
                        showManualConnect(intent.getStringExtra("ssid"));
                    } else if (errCode == -19 && intent.getIntExtra("type", 0) == 2) {
                        showSendFragment(2);
                    }
                } else if ("com.inshare.action_open_gps".equals(action)) {
                    showSettingsDialog();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.inshare.action_connect");
        filter.addAction("com.inshare.action_connect_error");
        filter.addAction("com.inshare.action_open_gps");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stateReceiver, filter);
        startScan();
    }

    /** Scan page: 0 scans, 1 and 2 show the retry page (2 with the guide). */
    private void showSendFragment(int timeout) {
        SendFragment fragment = new SendFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("timeout", timeout);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.ex, fragment).commitAllowingStateLoss();
    }

    private void showConnectFragment(Device device) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ssid", device.getSsid() != null ? device.getSsid() : device.getP2pDevice() == null ? "" : device.getP2pDevice().deviceName);
        bundle.putString("name", device.getName() != null ? device.getName() : device.getP2pDevice() == null ? "" : device.getP2pDevice().deviceName);
        bundle.putBoolean("new_connect", true);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.ex, fragment, "_connect").commitAllowingStateLoss();
    }

    private void showManualConnect(String ssid) {
        DeviceConnectFragment fragment = new DeviceConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putBoolean("new_scan", true);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().addToBackStack("oreo").replace(R.id.ex, fragment).commitAllowingStateLoss();
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.f5)
                .setMessage(R.string.f6)
                .setPositiveButton(R.string.f2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppSettingsUtil.openAppSettings(getPackageName(), ScanActivity.this);
                    }
                })
                .setNegativeButton(R.string.b2, null)
                .setCancelable(false)
                .show();
    }

    public void clearResults() {
        devices.clear();
    }

    public void startScan() {
        for (WifiConnectorBase item : modules) {
            item.startDiscovery();
        }
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setDevices(List<Device> deviceList) {
        devices.clear();
        devices.addAll(deviceList);
    }

    /** The receiver's details read from its Bluetooth name, by its hotspot SSID. */
    public DeviceInfo findDeviceInfo(String ssid) {
        for (WifiConnectorBase item : modules) {
            if (item instanceof WifiBluetoothConnector) {
                return ((WifiBluetoothConnector) item).findDeviceInfo(ssid);
            }
        }
        return null;
    }

    /** The "from" extra (-2 when reconnecting after a broken transfer). */
    public int getType() {
        return from;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setDeviceScanListener(DeviceScanListener listener) {
        this.deviceScanListener = listener;
    }

    public void showStatus(String status) {
        getSupportActionBar().setSubtitle(status);
    }

    /** A device tapped in the list or read from a QR code: connect to it. */
    public void addDevice(Device device) {
        onDeviceSelected(device);
    }

    /** Every connector is asked; each one takes the devices of its own type. */
    public void onDeviceSelected(Device device) {
        for (WifiConnectorBase item : modules) {
            item.connect(device);
        }
    }

    /** The QR scanner opened: the scan timeout stops until it closes. */
    public void onScanStarted() {
        for (WifiConnectorBase item : modules) {
            item.cancelScanTimeout();
        }
    }

    public void onScanDismissed() {
        startScan();
    }

    public boolean isEntryMode() {
        return isEntry;
    }

    @Override
    public void onDeviceFound(Device device) {
        // A receiver is listed: the scan no longer times out into the retry page.
        onScanStarted();
        if (deviceScanListener != null) {
            deviceScanListener.onDeviceFound(device);
        }
    }

    @Override
    public void onDevicesUpdated(List<Device> list) {
        if (deviceScanListener != null) {
            deviceScanListener.onDevicesUpdated(list);
        }
    }

    @Override
    public void onScanFinished() {
        if (deviceScanListener != null) {
            deviceScanListener.onScanFinished();
        }
        // Nothing found before the scan timeout: the empty state (retry page, no guide).
        showSendFragment(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (WifiConnectorBase item : modules) {
            item.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (WifiConnectorBase item : modules) {
            item.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (WifiConnectorBase item : modules) {
            item.stop();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userInfoReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** In the entry flow back drops the picks and returns home (unless reconnecting after an error). */
    @Override
    public void onBackPressed() {
        if (isEntry) {
            TaskManager.getInstance().clear();
            if (!hasNetError) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
