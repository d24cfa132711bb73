package app.transfer;

/**
 * Told by HotspotManager when this device's hotspot comes up (with the name and key senders must
 * use) and when it goes down.
 */
public interface ReceiverListener {
    void onReceiverOpened(String ssid, String password);

    void onReceiverClosed();
}
