/*
 * Notified with a device's SSID and address when a Wi-Fi connection attempt reports connected or
 * disconnected.
 */
package app.transfer;

public interface WifiConnectionListener {
    void onConnected(String ssid, String address);
    void onDisconnected(String ssid, String address);
}
