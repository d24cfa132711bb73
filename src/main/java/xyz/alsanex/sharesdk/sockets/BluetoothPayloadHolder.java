/*
 * Eagerly created singleton holding a payload string and a token. BluetoothServer reads the
 * payload for each accepted connection and stops when it is null.
 */
package xyz.alsanex.sharesdk.sockets;

public class BluetoothPayloadHolder {
    private static BluetoothPayloadHolder INSTANCE = new BluetoothPayloadHolder();
    private String payload;
    private String token;

    private BluetoothPayloadHolder() {
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static BluetoothPayloadHolder getInstance() {
        return INSTANCE;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
