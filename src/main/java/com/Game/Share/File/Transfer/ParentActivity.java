package com.Game.Share.File.Transfer;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.transfer.LocalePrefs;

/**
 * Base screen of the app. App tracks the activity on screen, so SplashActivity can return to it.
 */
public class ParentActivity extends AppCompatActivity {

    /** Each screen comes up in the language picked in the settings (SettingActivity restarts itself after a change). */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int language = LocalePrefs.getLanguageIndex(this);
        if (language != -1) LocalePrefs.applyLanguage(this, language);
        super.onCreate(savedInstanceState);
    }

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
