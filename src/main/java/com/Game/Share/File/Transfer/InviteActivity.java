/*
 * Shows the invite layout and has no behaviour of its own beyond creating the view.
 */
package com.Game.Share.File.Transfer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InviteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
    }
}
