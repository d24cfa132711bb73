package com.Game.Share.File.Transfer;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen of the app. App tracks the activity on screen, so SplashActivity can return to it.
 */
public class ParentActivity extends AppCompatActivity {

    /** The activity that was on screen before this one was created (read before super.onCreate). */
    public Activity getPreviousActivity() {
        Activity activity = App.getInstance().getTopActivity();
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    /** True while the screen is neither finishing nor destroyed and its state is not saved yet. */
    public boolean isActive() {
        return !isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved();
    }
}
