/*
 * Keeps one process-wide UserInfo in a lazily created instance; getUserInfo returns null until
 * setUserInfo stores a value, and each set replaces the last.
 */
package app.transfer;

import xyz.alsanex.sharesdk.sockets.UserInfo;

public class UserInfoHolder {

    private static UserInfoHolder instance;

    private UserInfo userInfo;

    private UserInfoHolder() {
    }

    public static UserInfoHolder getInstance() {
        if (instance == null) {
            instance = new UserInfoHolder();
        }
        return instance;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return this.userInfo;
    }
}
