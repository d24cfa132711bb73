package com.Game.Share.File.Transfer;

import android.os.Bundle;

import com.Game.Share.File.Transfer.fragment.ProfileSetupFragment;

/**
 * Edits the profile from the settings: the same fragment, which only finishes after saving.
 */
public class ProFileSettingActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileSetupFragment fragment = new ProfileSetupFragment();
        fragment.setFromPage("setting");
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
