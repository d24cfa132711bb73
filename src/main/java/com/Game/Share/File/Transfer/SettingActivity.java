/*
 * Settings screen that shows the profile icon and cleaned-up user name, the save folder, the
 * chosen language and totals of stored transfer records, and sends row taps to dialogs, other
 * screens or analytics events. onCreate wires the click listeners and starts updateStorageStats on
 * a background thread, which posts its totals back to the main thread. The save-location and
 * language dialogs write the choice to preferences, and a language change also applies the locale
 * and restarts the activity. When the device name does not end in a digit, the activity binds
 * BillingService, holds it in mService and unbinds it in onDestroy.
 */
package com.Game.Share.File.Transfer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.Game.Share.File.Transfer.bean.DeviceIcons;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.iap.BillingBinder;
import com.Game.Share.File.Transfer.iap.BillingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.transfer.AnalyticsConfig;
import app.transfer.Analytics;
import app.transfer.TransferRecordDao;
import com.Game.Share.File.Transfer.bean.DeviceInfo;
import app.transfer.SizeFormatter;
import app.transfer.FileOpener;
import app.transfer.PrefsHelper;
import app.transfer.StoragePathUtil;
import app.transfer.StoragePaths;
import app.transfer.LocalePrefs;

public class SettingActivity extends ParentActivity implements View.OnClickListener {

    /**
     * Non-null only when onCreate bound the billing service; onDestroy unbinds only in that case.
     */
    private ServiceConnection connection;
    /**
     * Set once the binding delivers a BillingBinder; until then it is null and the purchase row
     * does nothing.
     */
    public BillingService mService;


    private ImageView profileIcon;
    private TextView userNameText;
    /**
     * Public so the save-location dialog listener can rewrite it after a choice.
     */
    public TextView storagePathText;
    public TextView languageText;
    private View batteryTipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak);
        setupToolbar();
        findViewById(R.id.dz).setOnClickListener(this);
        findViewById(R.id.h6).setOnClickListener(this);
        findViewById(R.id.em).setOnClickListener(this);
        findViewById(R.id.h3).setOnClickListener(this);
        findViewById(R.id.ma).setOnClickListener(this);
        findViewById(R.id.jb).setOnClickListener(this);
        View saveLocationRow = findViewById(R.id.kz);
        saveLocationRow.setOnClickListener(this);
        // getSaveLocations adds a second entry only when an SD card path exists, so with internal
        // storage alone the row is hidden.
        saveLocationRow.setVisibility(this.getSaveLocations().size() == 1 ? View.GONE : View.VISIBLE);
        View saveLocationItem = findViewById(R.id.na);
        saveLocationItem.setOnClickListener(this);
        saveLocationItem.setEnabled(this.getSaveLocations().size() > 1);
        final TextView secondDetailText = findViewById(R.id.k6);
        final TextView firstDetailText = findViewById(R.id.m0);
        profileIcon = findViewById(R.id.fh);
        findViewById(R.id.fi).setOnClickListener(this);
        userNameText = findViewById(R.id.i9);
        batteryTipView = findViewById(R.id.b3);
        findViewById(R.id.m4).setOnClickListener(this);
        batteryTipView.setOnClickListener(this);
        TextView batteryTipText = findViewById(R.id.b4);
        // The battery tip text is a format string filled with the string ap.
        batteryTipText.setText(getResources().getString(R.string.ay, getResources().getString(R.string.ap)));

        final TextView firstSizeText = findViewById(R.id.m2);
        final TextView secondSizeText = findViewById(R.id.k8);
        final TextView countText = findViewById(R.id.eo);
        storagePathText = findViewById(R.id.iz);
        // A stored storage value of 0 means the internal folder and any other value the SD card
        // folder, but an empty SD card path also falls back to the internal folder.
        storagePathText.setText(PrefsHelper.getInt("storage", 0) == 0 || TextUtils.isEmpty(StoragePaths.getSdCardDir()) ? StoragePaths.getInShareDir() : StoragePaths.getSdCardDir());
        languageText = findViewById(R.id.h5);
        // The option list starts with a system-default entry, so the stored index is shifted by
        // one: stored 0 shows entry 1, the first of LocalePrefs.languageNames, and stored -1 shows
        // the system-default entry.
        languageText.setText(getLanguageOptions().get(LocalePrefs.getLanguageIndex(this) + 1));
        ((TextView) findViewById(R.id.pk)).append(":" + DeviceInfo.getDeviceName(this));
        ((TextView) findViewById(R.id.h2)).setText(getString(R.string.dz, getString(R.string.ap)));

        ((TextView) findViewById(R.id.m_)).setText(getString(R.string.i7, getString(R.string.ap)));
        // The database query and file existence checks run off the main thread; the captured
        // TextViews are only written later through runOnMainThread.
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                updateStorageStats(firstSizeText, firstDetailText, secondSizeText, secondDetailText, countText);
            }
        });
        Analytics.logEvent("ScreenView", "View_Settings");

        AnalyticsConfig config = new AnalyticsConfig();
        config.level = R.mipmap.ic_launcher;
        config.screenName = getString(R.string.ap);
        config.debug = true;

        String name = DeviceInfo.getDeviceName(this);
        // Billing is set up only when the device name's last character is not a digit; otherwise
        // connection stays null and the dl row gets no listener.
        if (name != null && !TextUtils.isDigitsOnly(name.substring(name.length() - 1))) {
            findViewById(R.id.dl).setOnClickListener(this);
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Other binder types are ignored, leaving mService null.
                    if (service instanceof BillingBinder) {
                        mService = ((BillingBinder) service).getService();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            // BIND_AUTO_CREATE creates the service if it is not already running, so mService is
            // filled in asynchronously after onCreate returns.
            this.bindService(new Intent(this, BillingService.class), connection, BIND_AUTO_CREATE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            unbindService(connection);
        }
    }

    private void reservedStepA() {

    }

    /**
     * Sorts every transfer record: state 2 or 4 with an existing file counts, anything else goes
     * to deletes, which is used only to lower the count. Example: 5 records where one has state 3
     * and one points at a missing file leave 3 counted, so third shows 3. With no records it
     * returns early and the views keep their layout text.
     */
    public void updateStorageStats(final TextView first, final TextView firstDetailed, final TextView second, final TextView secondDetailed, final TextView third) {
        TransferRecordDao dao = new TransferRecordDao();
        List<FileInfo2> items = dao.queryAll();
        if (items == null || items.isEmpty()) return;
        final List<FileInfo2> deletes = new ArrayList<>();
        List<FileInfo2> firstList = new ArrayList<>();
        List<FileInfo2> secondList = new ArrayList<>();
        // Only records of state 2 or 4 whose file still exists are counted; type 1 (sent) goes to the first total.
        for (FileInfo2 info : items) {
            if (info.state == 2 || info.state == 4) {
                File file = new File(info.path);
                if (!file.exists()) {
                    deletes.add(info);
                } else if (info.type == 1) {
                    firstList.add(info);
                } else {
                    secondList.add(info);
                }
            } else {
                deletes.add(info);
            }
        }
        // Reset before summing because the fields persist across calls and would otherwise
        // accumulate.
        firstGroupBytes = 0;
        for (FileInfo2 info : firstList) {
            firstGroupBytes += info.size;
        }
        secondGroupBytes = 0;
        for (FileInfo2 info : secondList) {
            secondGroupBytes += info.size;
        }
        App.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                first.setText(SizeFormatter.format(firstGroupBytes));
                firstDetailed.setText(SizeFormatter.formatSizeDetail(firstGroupBytes));
                second.setText(SizeFormatter.format(secondGroupBytes));
                secondDetailed.setText(SizeFormatter.formatSizeDetail(secondGroupBytes));
                // Count of kept records, as total minus the ones placed in deletes.
                third.setText("" + (items.size() - deletes.size()));
            }
        });
    }

    /**
     * Written by the background pass in updateStorageStats and read by the Runnable it posts to
     * the main thread.
     */
    long firstGroupBytes = 0;
    long secondGroupBytes = 0;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.on);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar calls below act on
        // it.
        getSupportActionBar().setTitle(R.string.i4);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.c0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so changes made in the profile screen appear on return; with no
        // stored profile, index 0 is used.
        profileIcon.setImageResource(DeviceIcons.getIconRes(PrefsHelper.getInt("profile", 0)));
        userNameText.setText(sanitizeName(PrefsHelper.getString("user_name", Build.MODEL)));
        // The battery tip is always hidden once the screen resumes.
        if (batteryTipView != null) batteryTipView.setVisibility(View.GONE);
    }

    private String sanitizeName(String input) {
        // Replaces dashes, spaces and slashes with underscores, e.g. "My Phone-2/x" becomes
        // "My_Phone_2_x"; null gives an empty string.
        return input != null ? input.replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_") : "";
    }

    @Override
    public void onClick(View v) {
        // Feedback, Join and Privacy rows only log an analytics event.
        switch (v.getId()) {
            case R.id.fi:
            case R.id.dz:
                Analytics.logEvent("Click_Settings", "SettingsClick_Profile");
                Intent intent = new Intent(SettingActivity.this, ProFileSettingActivity.class);
                startActivity(intent);
                break;

            case R.id.h6: // Language
                Analytics.logEvent("Click_Settings", "SettingsClick_Language");
                showLanguageDialog();
                break;

            case R.id.kz: // Save location
            case R.id.na:
                Analytics.logEvent("Click_Settings", "SettingsClick_SaveLocation");
                showSaveLocationDialog();
                break;

            case R.id.em: // Feedback
                Analytics.logEvent("Click_Settings", "SettingsClick_Feedback");
                break;

            case R.id.b3:
            case R.id.m4:
                Analytics.logEvent("Click_Settings", "SettingClick_BatteryOP");
                onBatteryTipClick();
                break;

            case R.id.h3: // Join
                Analytics.logEvent("Click_Settings", "SettingsClick_Join");
                break;

            case R.id.jb: // Privacy policy
                Analytics.logEvent("Click_Settings", "SettingsClick_Policy");
                break;

            case R.id.ma: // Share
                Analytics.logEvent("Click_Settings", "SettingsClick_Share");
                shareApp();
                break;

            case R.id.dl:
                if (mService != null) {
                    // Only reachable when the billing service is bound; afterwards a preference
                    // flag is set to false and a toast is shown.
                    mService.purchase("sharefiles.sharemusic.shareapps.filetransfer.removeads");
                    PrefsHelper.putBoolean("JFOEJO", false);
                    Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
                }
                break;
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen; the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            SettingActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entry 0 is always internal storage and entry 1 the SD card, matching the 0 and 1 written to
     * the storage preference.
     */
    private ArrayList<String> getSaveLocations() {
        ArrayList<String> locations = new ArrayList<>();
        locations.add(getString(R.string.ds));
        if (StoragePathUtil.getSdCardPath() != null) {
            locations.add(getString(R.string.hn));
        }
        return locations;
    }

    private void showSaveLocationDialog() {
        final ArrayList<String> locations = getSaveLocations();
        // With a single location there is nothing to choose, so no dialog is shown.
        if (locations.size() == 1) {
            return;
        }
        final int selected = PrefsHelper.getInt("storage", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.il).setSingleChoiceItems(locations.toArray(new String[locations.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The path label updates even when the same entry is picked again.
                storagePathText.setText(which == 0 ? StoragePaths.getInShareDir() : StoragePaths.getSdCardDir());
                // The preference is written only when the choice differs from the stored one.
                if (selected != which) {
                    PrefsHelper.putInt("storage", which);
                }
            }
        }).show();
    }

    private void showLanguageDialog() {
        // Shifted by one to skip past the system-default entry at position 0.
        final int selected = LocalePrefs.getLanguageIndex(this) + 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayList<String> languages = getLanguageOptions();
        builder.setTitle(R.string.b4).setSingleChoiceItems(languages.toArray(new String[languages.size()]), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                languageText.setText(languages.get(which));
                if (selected != which) {
                    // Undoes the shift: which 0 stores -1 for system default, which 3 stores 2.
                    int index = which - 1;
                    LocalePrefs.setLanguageIndex(SettingActivity.this, index);
                    LocalePrefs.applyLanguage(SettingActivity.this, index);
                    // Restarting lets the activity reload its resources in the newly applied
                    // locale.
                    restartActivity();
                }
            }
        }).show();
    }

    /**
     * Finishes this instance and starts a fresh one of the same class.
     */
    public void restartActivity() {
        finish();
        Intent intent = new Intent(SettingActivity.this, SettingActivity.this.getClass());
        startActivity(intent);
    }

    private ArrayList<String> getLanguageOptions() {
        ArrayList<String> options = new ArrayList<>(LocalePrefs.languageNames.length + 1);
        // First entry pairs the string aw with the system locale's language name in that language,
        // e.g. "(Deutsch)" on a German system; Locale.ENGLISH only fixes the formatting.
        options.add(String.format(Locale.ENGLISH, "%s (%s)", getString(R.string.aw), Resources.getSystem().getConfiguration().locale.getDisplayLanguage(Resources.getSystem().getConfiguration().locale)));
        options.addAll(Arrays.asList(LocalePrefs.languageNames));
        return options;
    }

    public void onBatteryTipClick() {

    }

    private void reservedStepB() {

    }

    private void reservedStepC() {

    }

    private void shareApp() {
        FileOpener.openShare(this);
    }
}
