package com.Game.Share.File.Transfer.info;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A receiver the sender can join: a Wi-Fi network found in a scan or by QR (type 0), or a
 * Wi-Fi Direct group found by service discovery (type 1). Travels as extra "device" of
 * "com.inshare.action_connect", so it is Parcelable.
 */
public class Device implements Parcelable {
    private String name;
    private String ssid;
    private String password;
    private int type;
    private String encryption;
    private int iconType;
    private WifiP2pDevice p2pDevice;
    private String ip;
    private String capabilities;
    private String bssid;

    public Device() {
    }

    /**
     * A scanned network.
     */
    public Device(String name, String ssid) {
        this.name = name;
        this.ssid = ssid;
    }

    public Device(String name, String ssid, int iconType) {
        this(name, ssid);
        this.iconType = iconType;
    }

    protected Device(Parcel in) {
        name = in.readString();
        ssid = in.readString();
        password = in.readString();
        type = in.readInt();
        encryption = in.readString();
        iconType = in.readInt();
        p2pDevice = in.readParcelable(WifiP2pDevice.class.getClassLoader());
        ip = in.readString();
        capabilities = in.readString();
        bssid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeInt(type);
        dest.writeString(encryption);
        dest.writeInt(iconType);
        dest.writeParcelable(p2pDevice, flags);
        dest.writeString(ip);
        dest.writeString(capabilities);
        dest.writeString(bssid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 0 = Wi-Fi network (scan or QR), 1 = Wi-Fi Direct group.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    /**
     * True when the scanned network is secured (its scan capabilities name WPA, WEP or SAE), so
     * joining it takes a password; WifiBluetoothConnector reads it that way.
     */
    public boolean isOpen() {
        return capabilities != null && (capabilities.contains("WPA") || capabilities.contains("WEP")
                || capabilities.contains("SAE"));
    }

    /**
     * What the lists tell devices apart by: a Wi-Fi Direct peer's device address, else the SSID.
     */
    public String getAddress() {
        return p2pDevice != null ? p2pDevice.deviceAddress : ssid;
    }

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public WifiP2pDevice getP2pDevice() {
        return p2pDevice;
    }

    public void setP2pDevice(WifiP2pDevice p2pDevice) {
        this.p2pDevice = p2pDevice;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * What tells two scan results apart: the SSID, which carries the name and avatar.
     */
    public String getIdentifier() {
        return ssid;
    }
}
