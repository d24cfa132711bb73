/*
 * A Parcelable record of a peer's profile and app version, plus a static helper that builds JSON
 * describing the local device. Reading and writing the Parcel must use the same field order.
 */
package xyz.alsanex.sharesdk.sockets;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer.AppInfo;
import app.transfer.PrefsHelper;

import xyz.alsanex.sharesdk.App2;

public class UserInfo implements Parcelable {
    private String userName;
    private int userAvatar;
    private String userIp;
    private int type;
    public int getType(){return type;}
    private String appVersionName;
    private int appVersionCode;

    public UserInfo() {
    }

    public UserInfo(String userName, int userAvatar, String userIp, String appVersionName, int appVersionCode, int type) {
        this.userName = userName;
        this.userAvatar = userAvatar;
        this.userIp = userIp;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.type = type;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them: name, avatar, ip, version name,
     * version code, type; changing one side without the other misassigns every later field.
     */
    protected UserInfo(Parcel in) {
        userName = in.readString();
        userAvatar = in.readInt();
        userIp = in.readString();
        appVersionName = in.readString();
        appVersionCode = in.readInt();
        type = in.readInt();
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor and newArray
     * only allocates an empty array.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public String getUserIp() {
        return userIp;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userName);
        parcel.writeInt(userAvatar);
        parcel.writeString(userIp);
        parcel.writeString(appVersionName);
        parcel.writeInt(appVersionCode);
        parcel.writeInt(type);
    }

    /**
     * Builds the local user's JSON from the app's version and stored preferences: the name falls
     * back to the device model when user_name is unset, and the avatar falls back to 0. The JSON
     * keys differ from the field names, such as avatar for userAvatar. Returns an empty string if
     * a put throws.
     */
    public static String buildInfoJson(String ip, int type) {
        int versionCode = AppInfo.getVersionCode(App2.getContext());
        String versionName = AppInfo.getVersionName(App2.getContext());
        String name = PrefsHelper.getString("user_name", Build.MODEL);
        int avatar = PrefsHelper.getInt("profile", 0);
        JSONObject json = new JSONObject();
        try {
            json.put("versionCode", versionCode);
            json.put("versionName", versionName);
            json.put("userName", name);
            json.put("avatar", avatar);
            json.put("type", type);
            json.put("ip", ip);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String toString() {
        // Debug text only; it is neither the JSON nor the Parcel form.
        return "UserInfo{" +
                "userName='" + userName + '\'' +
                ", userAvatar=" + userAvatar +
                ", userIp='" + userIp + '\'' +
                ", type=" + type +"', " +
                "userAppVersionName='" + appVersionName + '\'' +
                ", userAppVersionCode=" + appVersionCode +
                '}';
    }
}
