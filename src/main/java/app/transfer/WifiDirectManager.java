/*
 * Discovers peers over Wi-Fi Direct through DNS-SD TXT records, caches each peer's advertised
 * credentials by device address and reports a Device to the listener. connect looks up those
 * credentials and hands the device to a WifiConnectionMonitor to join the advertised network. It
 * then broadcasts a connect intent and arms the connect timeout. start registers the P2P and Wi-Fi
 * state receivers. release undoes the receivers, timers, service requests, monitor listener and
 * cached credentials, and both stop and a finishing Activity in resume lead there. Each disconnect
 * the monitor reports starts a Server service with the local IP and gateway.
 */
package app.transfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.info.Device;
import com.Game.Share.File.Transfer.wifi.connection.WifiUtils;

import java.util.HashMap;
import java.util.Map;

import xyz.alsanex.sharesdk.sockets.Server;
import xyz.alsanex.sharesdk.sockets.UserInfo;

/**
 * Runnable is declared again so that the run below replaces the base timeout handler while still
 * calling it.
 */
public class WifiDirectManager extends WifiConnectorBase implements  WifiP2pManager.ConnectionInfoListener, Runnable, WifiConnectionListener {
    private Device selectedDevice;
    private BroadcastReceiver p2pReceiver;
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Keyed by P2P device address and filled from TXT records during discovery. A later record
     * from the same address replaces the earlier one. connect can use a peer's credentials only
     * after discovery has seen it.
     */
    public HashMap<String, ConnectInfo> credentials = new HashMap<>();
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    /**
     * The constructor registers this object as the monitor's listener; release removes it, then
     * pauses and unregisters the monitor.
     */
    private WifiConnectionMonitor connector;
    private WifiP2pManager.DnsSdTxtRecordListener dnsSdListener;
    public WifiDirectManager(Context context) {
        super(context);
        p2pManager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so the P2P callbacks below run on the main
        // thread.
        p2pChannel = p2pManager.initialize(context.getApplicationContext(), Looper.getMainLooper(), null);
        connector = new WifiConnectionMonitor(context);
        connector.addListener(this);
    }
    @Override
    public void start() {
        // Only the peers-changed and connection-changed actions are acted on in handleP2pIntent;
        // the other two registered actions fall through the switch.
        p2pReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleP2pIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(p2pReceiver, filter);

        // Restart discovery once Wi-Fi gets enabled, if it was off when starting
        final boolean wifiWasEnabled = WifiHelper.getInstance().isWifiEnabled();
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    // wifiWasEnabled is captured once, so if Wi-Fi was off at start, every later
                    // enabled broadcast restarts discovery, including after turning Wi-Fi off and
                    // on again.
                    if (state == WifiManager.WIFI_STATE_ENABLED && !wifiWasEnabled) {
                        startDiscovery();
                    }
                }
            }
        };
        context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    public void handleP2pIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                // Peers reach the listener through the TXT-record callback in startDiscovery, not
                // through this peer list.
                p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {

                    }
                });
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // A connected P2P group triggers a request for group info, which arrives in
                // onConnectionInfoAvailable.
                if (info.isConnected()) {
                    Log.i("djsfpwepofk", "connected: ");
                    p2pManager.requestConnectionInfo(p2pChannel, this);

                } else Log.i("djsfpwepofk", "disconnect: ");
                break;
        }

    }


    @Override
    public void startDiscovery() {
        // Stops earlier discovery and clears old service requests and local services before one
        // fresh request is added, so repeated calls do not stack requests.
        p2pManager.stopPeerDiscovery(p2pChannel, null);
        p2pManager.discoverPeers(p2pChannel, null);
        p2pManager.clearServiceRequests(p2pChannel, null);
        p2pManager.clearLocalServices(p2pChannel, null);
        dnsSdListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord, WifiP2pDevice p2pDevice) {
                Log.i("jojadowej", "onDnsSdTxtRecordAvailable: " + p2pDevice.toString());
                // Records without a TXT map or device are dropped. Missing keys only leave the
                // matching fields null.
                if (txtRecord == null || p2pDevice == null) {
                    return;
                }
                String pass = txtRecord.get("pass");
                String networkName = txtRecord.get("network_name");
                String icon = txtRecord.get("icon");
                ConnectInfo connectInfo = new ConnectInfo(p2pDevice.deviceAddress, pass,
                        networkName, txtRecord.get("ip"));
                Log.i("jojadowej", "onDnsSdTxtRecordAvailable: " + p2pDevice.deviceAddress + "    " + networkName);
                credentials.put(p2pDevice.deviceAddress, connectInfo);

                Device device = new Device();
                device.setSsid(networkName);
                device.setPassword(pass);
                // connect returns at once for type 0, so type 1 lets the discovered device pass
                // that check.
                device.setType(1);
                device.setEncryption("WPA2-PSK");
                device.setP2pDevice(p2pDevice);
                device.setName(txtRecord.get("user_name"));
                try{
                    // parseInt throws on a missing or non-numeric icon value. The trace is printed
                    // and the device is still reported, just without an icon type set here.
                    device.setIconType(Integer.parseInt(icon));
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onDeviceFound(device);
                }
            }
        };

        p2pManager.setDnsSdResponseListeners(p2pChannel, null, dnsSdListener);

        // With no arguments, newInstance requests every DNS-SD service type.
        WifiP2pDnsSdServiceRequest request = WifiP2pDnsSdServiceRequest.newInstance();
        p2pManager.addServiceRequest(p2pChannel,
                request,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("lfjowfmslfl", "add service onSuccess: ");
                    }

                    @Override
                    public void onFailure(int code) {

                        Log.i("lfjowfmslfl", "add service failed: " + code);
                    }
                });

        // Success here only means the request was accepted. Results arrive later in dnsSdListener.
        p2pManager.discoverServices(p2pChannel,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("lfjowfmslfl", "discover service success: ");
                    }

                    @Override
                    public void onFailure(int code) {
                        Log.i("lfjowfmslfl", "discover service failed: " + code);

                    }
                });

        // connect cancels this timeout, so it fires only when no connect starts within 15 seconds.
        startScanTimeout();
    }

    public void stopConnectAndDiscovery() {
        p2pManager.cancelConnect(p2pChannel, null);
        p2pManager.stopPeerDiscovery(p2pChannel, null);
    }

    public void release() {
        stopConnectAndDiscovery();
        cancelConnectTimeout();
        cancelScanTimeout();
        // Each receiver is nulled after unregistering, so a second release skips it.
        if (p2pReceiver != null) {
            context.unregisterReceiver(p2pReceiver);
            p2pReceiver = null;
        }
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }

        if (connector != null) {
            connector.removeListener(this);
            connector.pause();
            connector.unregister();
        }
        p2pManager.clearLocalServices(p2pChannel, null);
        p2pManager.clearServiceRequests(p2pChannel, null);
        dnsSdListener = null;
        // Dropping the cache means connect after release finds no credentials until discovery runs
        // again.
        credentials.clear();
    }

    @Override
    public void connect(Device device) {
        // Type 0 devices and null are ignored without any broadcast.
        if (device == null || device.getType() == 0) {
            return;
        }
        // Discovery and the scan timeout stop first, so a scan timeout cannot fire in the middle
        // of a connect.
        p2pManager.stopPeerDiscovery(p2pChannel, null);
        cancelScanTimeout();
        if (device.getP2pDevice() != null) {
            ConnectInfo connectInfo = credentials.get(device.getP2pDevice().deviceAddress);
            // On a hit, the advertised IP is copied onto the device before the monitor joins it.
            if (connectInfo != null) {
                Log.i("fjowejfojlsjfld", "name: " + connectInfo.networkName);
                device.setIp(connectInfo.ip);
                selectedDevice = device;
                connector.connect(selectedDevice);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
                        new Intent("com.inshare.action_connect").putExtra("device", device));
                startConnectTimeout();
            } else {
                Log.i("fpjwpoejf", "connect: p2p connect");
                // With no cached record, the broadcast carries code -21 and an ssid extra that
                // falls back to the P2P device name when the SSID is null. No connect timeout is
                // armed here.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
                        new Intent("com.inshare.action_connect_error").
                        putExtra("extra_code", -21)
                        .putExtra("ssid", device.getSsid() == null ? device.getP2pDevice().deviceName : device.getSsid()));
            }
        } else if (device.getSsid() != null && device.getPassword() != null) {
            // A device with no P2P peer but with an SSID and password is joined directly and set
            // to WPA2-PSK first.
            selectedDevice = device;
            device.setEncryption("WPA2-PSK");
            connector.connect(selectedDevice);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
                    new Intent("com.inshare.action_connect").putExtra("device", device));
            startConnectTimeout();
        } else {
            Log.d("fjowejfojlsjfld", "unknown type");
        }

    }

    @Override
    public void resume() {
        // Only an Activity context is checked. If it is finishing, everything is released here.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                release();
            }
        }
    }

    @Override
    public void stop() {
        release();
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

    }


    private void startServerForConnect() {
        String gateway = WifiHelper.getInstance().getHost();
        String myIp = WifiHelper.getInstance().getLocalIp();
        ServiceStarter starter = new ServiceStarter();
        // Starts the Server service with action connect_accept_server, user info built from this
        // device's IP and the gateway as host.
        starter.startService(this.context, new Intent(context, Server.class)
                .setAction("connect_accept_server")
                .putExtra("userInfo", UserInfo.buildInfoJson(myIp, 1))
                .putExtra("host", gateway));
        Log.i("jfoewjfoej", "gateway: " + gateway + "      myIp: " + myIp);
    }

    @Override
    public void onConnected(String ssid, String address) {

    }

    @Override
    public void onDisconnected(String ssid, String address) {
        Log.i("jfoewjfoej", "onSuccess: " + WifiUtils.getP2pIpAddress());
        // Every disconnect the monitor reports leads here, whatever the ssid and address.
        startServerForConnect();
    }

    @Override
    public void onScanStopped() {

    }

    @Override
    public void run() {
        // Runs the base timeout handling first: timers are cleared, the listener is told and the
        // error is broadcast. Then the connection monitor is paused.
        super.run();
        connector.pause();
    }

    @Override
    public void pause() {

    }
}
