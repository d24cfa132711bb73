/*
 * Connects this device to a receiver's Wi-Fi network and uses Bluetooth discovery to find
 * receivers and fetch missing passwords. start() creates a WifiConnectionMonitor, starts the
 * Bluetooth scanner and discovery, and registers a Bluetooth-state receiver and a local
 * connect_bt_pwd receiver; removeConnectCallbacks undoes this once. connect() joins directly, or,
 * when a needed password is empty and the device is not already on that network, asks the Server
 * service over Bluetooth and resumes in the password receiver. doConnect sets awaitingGateway, and
 * the next onDisconnected then runs requestWifiNetwork, which binds to Wi-Fi and starts the accept
 * server.
 */
package app.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.info.Device;

import java.util.List;

import xyz.alsanex.sharesdk.TaskScheduler;
import xyz.alsanex.sharesdk.sockets.Server;
import xyz.alsanex.sharesdk.sockets.UserInfo;

public class WifiBluetoothConnector extends WifiConnectorBase implements DeviceScanListener, WifiConnectionListener {
    private final WifiManager wifiManager;
    private WifiBluetoothScanner bluetoothScanner;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by removeConnectCallbacks so teardown runs only once per start(). start() resets it, so a
     * later start() is torn down again.
     */
    private boolean released;
    private BroadcastReceiver stateReceiver;
    /**
     * Device waiting for a password fetched over Bluetooth. It is set in connect(), then used and
     * cleared by passwordReceiver.
     */
    public Device pendingDevice;
    /**
     * Set by doConnect and cleared by the first onDisconnected that follows, so requestWifiNetwork
     * runs once per connect attempt.
     */
    private boolean awaitingGateway;
    private BroadcastReceiver passwordReceiver;
    private WifiConnectionMonitor connectionMonitor;

    public WifiBluetoothConnector(Context ctx) {
        super(ctx);
        wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        bluetoothScanner = new WifiBluetoothScanner(ctx);
        bluetoothScanner.setScanListener(this);
    }


    /**
     * Walks the devices found so far and returns the DeviceInfo of the first one whose Bluetooth
     * name parses to an id equal to targetId. It returns null when the scan list is null or
     * nothing matches.
     */
    public DeviceInfo findDeviceInfo(String targetId) {
        List<BluetoothDevice> devices = bluetoothScanner.getFoundDevices();
        if (devices == null) return null;
        for (BluetoothDevice device : devices) {
            String deviceName = device.getName();
            if (deviceName != null) {
                DeviceInfo info = DeviceNameParser.parseDeviceInfo(deviceName);
                if (info != null && info.id.equals(targetId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same match as findDeviceInfo but returns the BluetoothDevice itself, which serves
     * as the target of a password request.
     */
    public BluetoothDevice findBluetoothDevice(String targetId) {
        List<BluetoothDevice> devices = bluetoothScanner.getFoundDevices();
        if (devices == null) return null;
        for (BluetoothDevice device : devices) {
            String deviceName = device.getName();
            if (deviceName != null) {
                DeviceInfo info = DeviceNameParser.parseDeviceInfo(deviceName);
                if (info != null && info.id.equals(targetId)) {
                    return device;
                }
            }
        }
        return null;
    }

    @Override
    public void startDiscovery() {
        bluetoothScanner.startScan();
        // Paired with cancelScanTimeout in connect(), which also stops the scan.
        startScanTimeout();
    }

    public void removeConnectCallbacks() {
        if (released) return;
        released = true;
        // Must follow a start(), because the receivers unregistered here are created only there.
        context.unregisterReceiver(stateReceiver);
        stateReceiver = null;
        if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
        cancelConnectTimeout();
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(passwordReceiver);
        passwordReceiver = null;
        bluetoothScanner.stop();
        if (connectionMonitor != null) {
            connectionMonitor.removeListener(this);
            connectionMonitor.pause();
            connectionMonitor.unregister();
            connectionMonitor = null;
        }
    }


    @Override
    public void connect(Device device) {
        // A null device, or one of type 1, is ignored.
        if(device==null||device.getType()==1){
            return;
        }
        bluetoothScanner.stopScanning();
        cancelScanTimeout();
        // A password is needed when the device reports isOpen or when IpUtils says its SSID
        // matches the primary format. If that password is still empty, the Wi-Fi/Bluetooth lookup
        // path runs; otherwise the device is joined directly as WPA2-PSK.
        boolean needPassword = device.isOpen() || IpUtils.matchesPrimaryFormat(device.getSsid());
        if (needPassword && TextUtils.isEmpty(device.getPassword())) {
            pendingDevice = device;
            connectViaWifi(device);
        } else {
            device.setEncryption("WPA2-PSK");
            doConnect(device);
        }
    }

    private void connectViaWifi(Device device) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID may return the name in double quotes, so both forms are compared: a device SSID
        // abc matches either abc or "abc".
        if (wifiInfo != null && wifiInfo.getSSID() != null && (wifiInfo.getSSID().equals(device.getSsid()) ||
                wifiInfo.getSSID().equals("\"" + device.getSsid() + "\""))) {
            // Already on the receiver's network, so the join goes ahead without waiting for a
            // password.
            doConnect(device);
            startConnectTimeout();
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent("com.inshare.action_connect").putExtra("device", device));
        } else {
            android.bluetooth.BluetoothDevice btDevice = findBluetoothDevice(device.getSsid());
            if (btDevice != null) {
                // The Bluetooth device is the one whose parsed id equals the SSID, and
                // passwordReceiver listens for the reply under the same connect_bt_pwd action
                // name.
                connectViaBluetooth(btDevice);
                startConnectTimeout();
                LocalBroadcastManager.getInstance(context.getApplicationContext())
                        .sendBroadcast(new Intent("com.inshare.action_connect").putExtra("device", device));
            } else {
                // Neither the network nor a matching Bluetooth device is known, so listeners get
                // code -18 along with the SSID.
                broadcastWifiNotFound(device);
            }
        }
    }

    private void broadcastWifiNotFound(Device device) {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent("com.inshare.action_connect")
                        .putExtra("device", device)
                        .putExtra("ssid", device.getSsid())
                        .putExtra("extra_code", -18));
    }

    private void connectViaBluetooth(BluetoothDevice bluetoothDevice) {
        context.startService(new Intent(context, Server.class).setAction("connect_bt_pwd").putExtra("device", bluetoothDevice));
    }

    public void doConnect(Device device) {
        // Arms the connect timeout before the hand-off; passwordReceiver cancels it when the
        // password comes back empty.
        startConnectTimeout();
        Log.i("fjowejof", "doConnect: " + device.getSsid());
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.inshare.action_connect").putExtra("device", device));
        // Makes onDisconnected start the accept server once the monitor reports the next
        // disconnect.
        awaitingGateway = true;
        if (connectionMonitor != null) {
            connectionMonitor.connect(device);
        }
    }


    public void requestWifiNetwork() {
        // On Android 9+ bind the process to Wi-Fi before starting the accept server
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            try {
                // The callback binds the process once Wi-Fi is available, starts the accept server
                // and then unregisters itself, so it fires once. If the request throws, the server
                // starts without binding.
                cm.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            cm.bindProcessToNetwork(network);
                        } else ConnectivityManager.setProcessDefaultNetwork(network);
                        startAcceptServer();
                        cm.unregisterNetworkCallback(this);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                startAcceptServer();
            }
        } else startAcceptServer();
    }

    public void startAcceptServer() {
        // The local IP goes into the user-info JSON, and the Wi-Fi gateway is passed as host with
        // the accept_server action.
        String gateway = WifiHelper.getInstance().getHost();
        String myIp = WifiHelper.getInstance().getLocalIp();
        ServiceStarter starter = new ServiceStarter();
        starter.startService(context, new Intent(context, Server.class).setAction("connect_accept_server")
                .putExtra("userInfo", UserInfo.buildInfoJson(myIp, 0)).putExtra("host", gateway));
        Log.i("jfoewjfoej", "gateway: " + gateway + "      myIp: " + myIp);
    }

    @Override
    public void start() {
        released = false;
        // Each start() gets a fresh monitor, which removeConnectCallbacks unregisters and drops.
        connectionMonitor = new WifiConnectionMonitor(context);
        connectionMonitor.addListener(this);
        bluetoothScanner.start();
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only the final on and off states are relayed as local broadcasts; the
                    // in-between states are ignored.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                                .sendBroadcast(new Intent("com.inshare.action_bluetooth_closed"));
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                                .sendBroadcast(new Intent("com.inshare.action_bluetooth_open"));
                    }
                }
            }
        };
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (bluetoothAdapter != null) bluetoothAdapter.startDiscovery();
        passwordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pwd = intent.getStringExtra("result");
                // An empty result means the Bluetooth password fetch failed. Listeners get code
                // -20 with the pending SSID, and the connect timeout is cancelled.
                if (TextUtils.isEmpty(pwd)) {
                    Log.i("fpjwpoejf", "connect: blue connect");
                    LocalBroadcastManager.getInstance(context.getApplicationContext())
                            .sendBroadcast(new Intent("com.inshare.action_connect_error")
                                    .putExtra("extra_code", -20)
                                    .putExtra("ssid", pendingDevice != null ? pendingDevice.getSsid() : null));
                    cancelConnectTimeout();
                } else {
                    if (pendingDevice != null) {
                        pendingDevice.setPassword(pwd);
                        // With the password filled in, the join runs as for a device that already
                        // had one; clearing pendingDevice keeps a repeated result from connecting
                        // twice.
                        doConnect(pendingDevice);
                        pendingDevice = null;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(passwordReceiver, new IntentFilter("connect_bt_pwd"));
    }

    @Override
    public void pause() {
        bluetoothScanner.pause();
    }

    @Override
    public void resume() {
        bluetoothScanner.resume();
        // Tears down early when the host Activity is finishing, and the released flag turns the
        // later stop() into a no-op.
        if (context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing())
            removeConnectCallbacks();
    }

    @Override
    public void stop() {
        removeConnectCallbacks();
    }

    @Override
    public void onConnected(String ssid, String address) {

    }

    @Override
    public void onDisconnected(String ssid, String address) {
        // Only the first disconnect after doConnect counts, and the network request runs on the
        // TaskScheduler pool instead of the calling thread.
        if (awaitingGateway) {
            TaskScheduler.getInstance().runOnPool(new Runnable() {
                @Override
                public void run() {
                    requestWifiNetwork();
                }
            });
            awaitingGateway = false;
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        if (listener != null) {
            listener.onDeviceFound(device);
        }
    }

    @Override
    public void onDevicesUpdated(List<Device> devices) {
        if (listener != null) {
            listener.onDevicesUpdated(devices);
        }
    }

    @Override
    public void onScanFinished() {
        if (listener != null) {
            listener.onScanFinished();
        }
    }

    @Override
    public void prepareRadios() {
        // Turns Bluetooth on if it is off. Wi-Fi is enabled when off, or handed to the scanner's
        // disableWifi when on. On Android 6+, a location setting that is off is reported by
        // broadcast rather than changed here.
        if (!AppSettingsUtil.isBluetoothEnabled()) {
            AppSettingsUtil.enableBluetooth();
        }
        if (wifiManager.isWifiEnabled()) {
            bluetoothScanner.disableWifi();
        } else {
            wifiManager.setWifiEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppSettingsUtil.isGpsEnabled(context)) {
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent("com.inshare.action_open_gps"));
        }
    }

    @Override
    public void run() {
        // After the base run, the monitor is paused and the Bluetooth scan is stopped.
        super.run();
        if (connectionMonitor != null) {
            connectionMonitor.pause();
        }
        bluetoothScanner.stopScanning();
    }
}
