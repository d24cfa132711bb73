package com.Game.Share.File.Transfer.start;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** A Wi-Fi Direct radio with no peers around: Robolectric 4.18 leaves these calls unimplemented. */
@Implements(WifiP2pManager.class)
public class QuietP2p extends ShadowWifiP2pManager {
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener s,
                                             WifiP2pManager.DnsSdTxtRecordListener t) {
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest r, WifiP2pManager.ActionListener l) {
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
    }
}
