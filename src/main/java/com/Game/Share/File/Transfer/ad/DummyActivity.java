package com.Game.Share.File.Transfer.ad;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in host for full-screen ads: an invisible activity that makes itself available as
 * {@link #instance} while it lives. Ads never load, so it only finishes.
 */
public class DummyActivity extends Activity {
    public static Activity instance;
    public static boolean pendingShow;
    private static boolean starting;

    public static boolean isStarting() {
        return starting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        starting = false;
        if (!pendingShow) finish();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
