package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Home screen: starts what nothing else starts, sending (file picker), receiving (the pre-check
 * in receive mode, code 2), the history and the settings.
 */
public class MainActivity extends ParentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_send).setOnClickListener(this);
        findViewById(R.id.main_receive).setOnClickListener(this);
        findViewById(R.id.main_history).setOnClickListener(this);
        findViewById(R.id.main_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_send) {
            startActivity(new Intent(this, FileSelectActivity.class));
        } else if (id == R.id.main_receive) {
            startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 2));
        } else if (id == R.id.main_history) {
            startActivity(new Intent(this, HistoryActivity.class));
        } else if (id == R.id.main_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }
}
