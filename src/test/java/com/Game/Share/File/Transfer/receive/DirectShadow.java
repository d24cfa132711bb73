package com.Game.Share.File.Transfer.receive;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric 4.18 leaves Wi-Fi Direct service calls unimplemented: this shadow accepts them and
 * keeps the published DNS-SD services and the channel, so a test can report the group formed.
 */
@Implements(WifiP2pManager.class)
public class DirectShadow extends ShadowWifiP2pManager {
    static final List<WifiP2pServiceInfo> services = new ArrayList<>();
    static WifiP2pManager.Channel channel;

    static void clear() {
        services.clear();
        channel = null;
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        channel = super.initialize(context, looper, listener);
        return channel;
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo s, WifiP2pManager.ActionListener l) {
        services.add(s);
        if (l != null) l.onSuccess();
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        services.clear();
        if (l != null) l.onSuccess();
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        if (l != null) l.onSuccess();
    }
}
