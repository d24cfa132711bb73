/*
 * Intro screen for web sharing. onCreate records that the page was shown, so isExpPageShown
 * returns true from then on. It also logs a screen view and copies the entry and source extras.
 * Its button calls goToModeSelect, which forwards those two extras to WebShareModeSelectActivity
 * and finishes this screen.
 */
package com.Game.Share.File.Transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.transfer.Analytics;
import app.transfer.PrefsHelper;

public class WebShareExpActivity extends ParentActivity {

    /**
     * Copied from the launching intent with defaults false and 0, and passed unchanged to the mode
     * select screen.
     */
    private boolean fromEntry;
    private int source;
    
    public static void start(Context context) {
        context.startActivity(new Intent(context, WebShareExpActivity.class));
    }

    /**
     * True once onCreate has run at least once, because that writes the flag right after setting
     * the layout.
     */
    public static boolean isExpPageShown() {
        return PrefsHelper.getBoolean("exp_page_showed", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ao);
        PrefsHelper.putBoolean("exp_page_showed", true);
        Analytics.logEvent("ScreenView", "WebShare_Intro");
        fromEntry = getIntent().getBooleanExtra("entry", false);
        getIntent().getBooleanExtra("web_entry", false);
        source = getIntent().getIntExtra("source", 0);
        Toolbar toolbar = findViewById(R.id.on);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
        findViewById(R.id.n1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToModeSelect();
            }
        });
    }

    /**
     * finish() drops this intro from the back stack, so going back from mode select does not
     * return here.
     */
    public void goToModeSelect() {
        startActivity(new Intent(this, WebShareModeSelectActivity.class)
                .putExtra("entry", fromEntry)
                .putExtra("source", source));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the intro without going on to mode select.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
