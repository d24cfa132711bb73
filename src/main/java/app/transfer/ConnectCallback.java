/*
 * Receives close and open notifications from a connector's receiving side.
 */
package app.transfer;

public interface ConnectCallback {
    void onClosed();
    void onOpened();
}
