package com.Game.Share.File.Transfer.fragment.connect.receive;

/**
 * Callbacks for a receive screen: Wi-Fi details are ready, a numeric status code, and a change in
 * receive state.
 */
public interface ReceiveListener {
    void onWifiReady(String ssid, String password);

    void onStatusCode(int code);

    void onReceiveStateChanged();
}
