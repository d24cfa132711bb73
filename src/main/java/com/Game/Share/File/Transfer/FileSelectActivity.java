package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.Game.Share.File.Transfer.adapter.FragmentPageAdapter;
import com.Game.Share.File.Transfer.fragment.ActionModeHost;
import com.Game.Share.File.Transfer.fragment.AppTabFragment;
import com.Game.Share.File.Transfer.fragment.AudioTabFragment;
import com.Game.Share.File.Transfer.fragment.BaseFragment;
import com.Game.Share.File.Transfer.fragment.FileSelectFragment;
import com.Game.Share.File.Transfer.fragment.FileSelectTabFragment;
import com.Game.Share.File.Transfer.fragment.TabHostFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.transfer.ApAddressHelper;
import app.transfer.EventSubscribe;
import app.transfer.ScanActivityChooser;
import app.transfer.SharedStore;
import app.transfer.TaskDialog;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.VpnWarningDialog;

/**
 * File picker: five tabs (apps, images, videos, music, files) whose picks go into TaskManager, a
 * bar with the selected count (opens the basket) and the send button, and a search entry. Extras
 * "action_" (null, "web_share", "get_data_s", "get_data_r"), "entry" and "type" decide where send
 * goes, as in SearchActivity. Finishes on SharedStore.Slot.
 */
public class FileSelectActivity extends ParentActivity implements View.OnClickListener, TaskManager.TaskListener {
    private ViewPager viewPager;
    private ArrayList<BaseFragment> fragments;
    private TextView selectedButton;
    private TextView sendButton;
    private VpnWarningDialog vpnWarningDialog;
    private String action;
    private boolean entry;
    private int type;
    private ArrayList<ActionModeHost> hosts = new ArrayList<>();
    private HashMap<String, Integer> tabPositions = new HashMap<>();
    private HashMap<Integer, Integer> categoryCounts = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        action = getIntent().getStringExtra("action_");
        entry = getIntent().getBooleanExtra("entry", false);
        type = getIntent().getIntExtra("type", 0);
        Toolbar toolbar = findViewById(R.id.on);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);

        fragments = new ArrayList<>();
        fragments.add(new AppTabFragment());
        fragments.add(new FileSelectTabFragment());
        fragments.add(new TabHostFragment());
        fragments.add(new AudioTabFragment());
        fragments.add(new FileSelectFragment());
        ArrayList<String> titles = new ArrayList<>();
        for (int id : new int[]{R.string.ar, R.string.ge, R.string.j6, R.string.id, R.string.aj}) {
            titles.add(getString(id));
        }
        viewPager = findViewById(R.id.pp);
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments, titles));
        TabLayout tabLayout = findViewById(R.id.ns);
        tabLayout.setupWithViewPager(viewPager);

        selectedButton = findViewById(R.id.lw);
        selectedButton.setOnClickListener(this);
        sendButton = findViewById(R.id.lx);
        sendButton.setOnClickListener(this);
        findViewById(R.id.file_select_search).setOnClickListener(this);
        List<TransferItem> items = TaskManager.getInstance().getItems();
        onItemsChanged(TaskManager.getInstance(), items.size(), items);
        TaskManager.getInstance().addListener(this);
        vpnWarningDialog = new VpnWarningDialog(this);
        SharedStore.getInstance().register(this);
    }

    public void registerHost(ActionModeHost host) {
        hosts.add(host);
    }

    public void unregisterHost(ActionModeHost host) {
        hosts.remove(host);
    }

    /** 1 while the files tab (FileSelectFragment, whose back press walks its folders) is shown. */
    public int getMode() {
        return fragments.get(viewPager.getCurrentItem()) instanceof FileSelectFragment ? 1 : 0;
    }

    public void setTabPosition(String tab, int position) {
        tabPositions.put(tab, position);
    }

    /** Tabs never stored are at position 0. */
    public int getTabPosition(String tab) {
        Integer position = tabPositions.get(tab);
        return position == null ? 0 : position;
    }

    public void setCategoryCount(int category, int count) {
        categoryCounts.put(category, count);
    }

    /** -1 when the category was not counted yet. */
    public int getCategoryCount(int category) {
        Integer count = categoryCounts.get(category);
        return count == null ? -1 : count;
    }

    @Override
    public void onItemsChanged(TaskManager manager, int count, List<TransferItem> items) {
        selectedButton.setEnabled(count > 0);
        selectedButton.setText(getString(R.string.e, count));
        sendButton.setEnabled(count > 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lw) {
            new TaskDialog().show(this);
        } else if (v.getId() == R.id.file_select_search) {
            startActivity(new Intent(this, SearchActivity.class).putExtra("action_", action).putExtra("entry", entry).putExtra("type", type));
        } else if (v.getId() == R.id.lx) {
            // The same routes as SearchActivity's send button.
            if (vpnWarningDialog.isVpnActive()) {
                vpnWarningDialog.openVpnSettings();
            } else if (action == null) {
                if (ApAddressHelper.getAddress() == null) {
                    startActivity(new Intent(this, ScanActivityChooser.getActivityClass()).putExtra("entry", entry));
                } else {
                    startActivity(new Intent(this, ConnectionCheckActivity.class).putExtra("code", 1).putExtra("entry", entry));
                }
            } else if (action.equals("web_share")) {
                TaskManager.getInstance().setWebShare(true);
                SharedStore.Slot slot = new SharedStore.Slot();
                slot.val = "fjowejfo";
                SharedStore.getInstance().post(slot);
                startActivity(new Intent(this, WebTransferActivity.class).putExtra("action_", "ok").putExtra("entry", entry).putExtra("type", type));
            } else {
                SharedStore.Slot slot = new SharedStore.Slot();
                slot.val = "hehe";
                SharedStore.getInstance().post(slot);
                if (TextUtils.equals("get_data_s", action)) {
                    startActivity(new Intent(this, SendActivity.class).putExtra("action_", "ok").putExtra("entry", entry));
                } else if (TextUtils.equals("get_data_r", action)) {
                    startActivity(new Intent(this, ReceiveActivity.class).putExtra("action_", "ok"));
                }
            }
        }
    }

    @EventSubscribe
    public void finishSelf(SharedStore.Slot slot) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A host that walks back inside its own tab keeps the screen open.
        for (ActionModeHost host : hosts) {
            if (host.canEnterActionMode()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskManager.getInstance().removeListener(this);
        vpnWarningDialog.release();
        SharedStore.getInstance().unregister(this);
    }
}
