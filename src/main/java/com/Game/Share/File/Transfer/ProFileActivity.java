package com.Game.Share.File.Transfer;

import android.os.Bundle;

import com.Game.Share.File.Transfer.fragment.ProfileSetupFragment;

/**
 * First-run profile (avatar and name). The intent's "share_data" goes on as the fragment's
 * argument, which decides where the fragment goes after saving; the fragment finishes this screen.
 */
public class ProFileActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileSetupFragment fragment = new ProfileSetupFragment();
        Bundle args = new Bundle();
        args.putInt("share_data", getIntent().getIntExtra("share_data", 0));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
