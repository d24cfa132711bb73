package com.Game.Share.File.Transfer;

import android.os.Bundle;

import com.Game.Share.File.Transfer.fragment.CompleteFragment;

/**
 * Shows the end of a transfer: CompleteFragment with the intent's extras (trans_size, speed,
 * count, type, entry) as its arguments.
 */
public class CompleteActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CompleteFragment fragment = new CompleteFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
