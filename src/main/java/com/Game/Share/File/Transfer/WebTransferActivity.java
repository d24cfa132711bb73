/*
 * Shows the activity_web_transfer layout; it reads no extras and keeps no state.
 */
package com.Game.Share.File.Transfer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WebTransferActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_transfer);
    }
}
