/*
 * Holds one peer's advertised connection details as public fields; the four-argument constructor
 * takes the network name before the IP.
 */
package app.transfer;

public class ConnectInfo {
    public String address;
    public String pass;
    public String ip;
    public String networkName;

    public ConnectInfo() {
    }

    public ConnectInfo(String address, String pass, String networkName,
            String ip) {
        this.address = address;
        this.pass = pass;
        this.ip = ip;
        this.networkName = networkName;
    }
}
