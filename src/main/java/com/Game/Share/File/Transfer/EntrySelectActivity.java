package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.transfer.EventBus;
import app.transfer.EventSubscribe;

/**
 * Shown when files were shared into the app (they are already in TaskManager): send them to a
 * phone (the pre-check, code 1) or to a computer (web share), both with "entry" set. Closes when
 * the scan screen reports the entry flow has moved on (EventBus.EntryEvent).
 */
public class EntrySelectActivity extends ParentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_select);
        findViewById(R.id.entry_phone).setOnClickListener(this);
        findViewById(R.id.entry_pc).setOnClickListener(this);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.entry_phone) {
            startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 1).putExtra("entry", true));
        } else if (v.getId() == R.id.entry_pc) {
            startActivity(new Intent(this, WebShareExpActivity.isExpPageShown() ? WebShareModeSelectActivity.class : WebShareExpActivity.class)
                    .putExtra("entry", true));
        }
    }

    @EventSubscribe
    public void onEntryEvent(EventBus.EntryEvent event) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }
}
