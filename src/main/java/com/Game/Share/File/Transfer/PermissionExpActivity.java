package com.Game.Share.File.Transfer;

import android.os.Bundle;

/**
 * Explains why the app asks for its permissions (location, Bluetooth, Wi-Fi, hotspot). Opened
 * from the pre-check's help and from PermissionTipDialog.
 */
public class PermissionExpActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_exp);
    }
}
