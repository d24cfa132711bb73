package com.Game.Share.File.Transfer.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.transfer.HotspotConfig;
import app.transfer.HotspotManager;

public class HotspotController extends ServerController {
    private BroadcastReceiver apStateReceiver;

    public HotspotController(Service service) {
        super(service);
    }

    @Override
    public void start() {
        apStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    int status = intent.getIntExtra("wifi_state", -1);
                    Log.i("owfjoejojfoe", "onReceive: " + status);
                    // 13: hotspot enabled, 11: hotspot disabled
                    if (status == 13) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            sendApInfo(HotspotManager.getInstance().getSsid(),
                                    HotspotManager.getInstance().getPassword());
                        }
                    } else if (status == 11) {
                        broadcastApClosed();
                    }
                }
            }
        };
        service.registerReceiver(apStateReceiver,
                new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }

    public void sendApInfo(String ssid, String password) {
        Log.i("jfoemoce", "sendOpenedInfo: " + ssid);
        Intent intent = new Intent("transfer.ap.status.opened");
        intent.putExtra("ssid", ssid);
        intent.putExtra("pwd", password);
        intent.setPackage(service.getPackageName());
        service.sendBroadcast(intent);
    }

    private void openHotspot(String ssid) {
        HotspotConfig config = HotspotManager.getInstance().getConfig();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && config instanceof HotspotManager.HotspotStarter) {
            HotspotManager.HotspotStarter starter = (HotspotManager.HotspotStarter) config;
            starter.startLocalOnly(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    sendApInfo(HotspotManager.getInstance().getSsid(), HotspotManager.getInstance().getPassword());
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                }

                @Override
                public void onFailed(int reason) {
                    super.onFailed(reason);
                }
            });
        }
        HotspotManager.getInstance().openHotspot(ssid, "ir6N3Op3u4L9Wf");
    }

    private void closeHotspot() {
        HotspotManager.getInstance().closeHotspot();
        Log.i("jfeojfoejo", "closeAp: ");
    }

    public void broadcastApClosed() {
        service.sendBroadcast(new Intent("transfer.ap.status.closed").setPackage(service.getPackageName()));
    }

    @Override
    public void destroy() {
        closeHotspot();
        broadcastApClosed();
        service.unregisterReceiver(apStateReceiver);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("transfer.open_ap".equals(action)) {
            openHotspot(intent.getStringExtra("ssid"));
        } else if ("transfer.close_ap".equals(action)) {
            closeHotspot();
        }
    }
}
