package com.Game.Share.File.Transfer.bean;

import com.Game.Share.File.Transfer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The avatars a user picks from (ProfileSetupFragment); the index ("profile") travels in SSIDs,
 * Bluetooth names and Wi-Fi Direct records, and is turned back into the picture here.
 */
public class DeviceIcons {
    private static final int[] ICONS = {R.mipmap.avatar_0, R.mipmap.avatar_1, R.mipmap.avatar_2,
            R.mipmap.avatar_3, R.mipmap.avatar_4, R.mipmap.avatar_5, R.mipmap.avatar_6, R.mipmap.avatar_7};

    /**
     * An index out of range (e.g. from another device) gives the first avatar.
     */
    public static int getIconRes(int index) {
        return index >= 0 && index < ICONS.length ? ICONS[index] : ICONS[0];
    }

    public static List<Integer> getIconList() {
        List<Integer> list = new ArrayList<>();
        for (int icon : ICONS) {
            list.add(icon);
        }
        return list;
    }
}
