/*
 * Base for receiver-side connectors. It holds the Android context, the current SSID/password pair
 * and one ConnectCallback, and forwards open and close notifications to that callback when one is
 * set. The start, pause, resume and stop methods are empty here, so subclasses override only the
 * ones they need.
 */
package app.transfer;

import android.content.Context;

public abstract class BaseConnector implements ReceiverController {
    protected Context context;
    /**
     * Null until setConnectionInfo is called, and null again after clearConnectionInfo, so callers
     * of getConnectionInfo must handle null.
     */
    protected ConnectionInfo connectionInfo;
    private ConnectCallback callback;

    public static class ConnectionInfo {
        public String ssid, password;

        public ConnectionInfo(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(String ssid, String pwd) {
        this.connectionInfo = new ConnectionInfo(ssid, pwd);
    }

    public void clearConnectionInfo() {
        connectionInfo = null;
    }

    public void setCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    public void notifyClosed() {
        if (callback != null) callback.onClosed();
    }

    public void notifyOpened() {
        if (callback != null) callback.onOpened();
    }

    public BaseConnector(Context context) {
        this.context = context;
    }


    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

}
