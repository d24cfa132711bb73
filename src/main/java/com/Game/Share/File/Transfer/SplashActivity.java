/*
 * Launch screen that either forwards items shared into the app or waits out a short delay or a
 * splash ad before moving on. Incoming intents are parsed into TransferItems and loaded into
 * TaskManager; if any FileItem carries a content Uri, storage permission is checked and the files
 * are copied into app-private storage on a background thread before navigating. Otherwise
 * delayHandler posts message 0 after a delay, and the ad callbacks reschedule or cancel it.
 * Whichever path arrives first calls navigateNext, which returns to a prior activity or opens
 * profile setup, entry selection or the main screen; onPause and onDestroy detach the ad listener
 * and drop pending messages.
 */
package com.Game.Share.File.Transfer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.iap.ProUtils;
import com.Game.Share.File.Transfer.ad.AdConfig;
import com.Game.Share.File.Transfer.ad.SplashAd;
import com.Game.Share.File.Transfer.ad.AdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.transfer.IntentParser;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.StreamUtils;
import app.transfer.PrefsHelper;
import app.transfer.SecurePrefs;
import app.transfer.AppSettingsUtil;
import app.transfer.LogUtils;

public class SplashActivity extends ParentActivity implements SplashAd.SplashAdListener {
    /**
     * Read before super.onCreate runs; when non-null, navigateNext relaunches its intent instead
     * of choosing a screen.
     */
    private Activity previousActivity;
    private SplashAd splashAd;
    private long splashStartTime;
    public ArrayList<TransferItem> shareItems;
    /**
     * Runs on the main looper, and any message it handles leads to navigateNext; only what 0 is
     * ever sent.
     */
    private Handler delayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            navigateNext();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        previousActivity = getPreviousActivity();
        // An exception from the superclass setup is printed and onCreate carries on.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentParser parser = new IntentParser(getIntent());
        shareItems = parser.parse(this);
        if (shareItems != null && !shareItems.isEmpty()) {
            TaskManager.getInstance().clear();
            TaskManager.getInstance().addAll(shareItems);
            boolean hasUriItem = false;
            for (TransferItem it : shareItems) {
                if (it instanceof FileItem) {
                    FileItem item = (FileItem) it;
                    if (item.uri != null) {
                        hasUriItem = true;
                        break;
                    }
                }
            }
            // Both branches return, skipping the ad and delay timer; navigation then comes from
            // the copy task or the permission result.
            if (hasUriItem) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The result arrives in onRequestPermissionsResult, which does not check the
                    // request code 124.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
                    return;
                } else {
                    copySharedFiles(shareItems);
                    return;
                }
            }
        }
        if (shouldShowSplashAd()) {
            // Fallback timer that navigates after the configured splash time even if the ad never
            // reports back.
            delayHandler.sendEmptyMessageDelayed(0, AdConfig.getInstance().getSplashTime());
            splashStartTime = System.currentTimeMillis();
            splashAd = AdManager.getInstance().loadSplashAd(this.getApplicationContext(), this);
            // An ad that is already loaded is shown at once; otherwise the listener callbacks take
            // over.
            if (splashAd.isReady()) {
                splashAd.show();
            }
        } else {
            // Without an ad the splash stays for 1000 ms.
            delayHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Files are copied one after another on a background thread; each item's failure is caught so
     * later items are still copied, and navigateNext runs once all are done.
     */
    private void copySharedFiles(final List<TransferItem> items) {
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                for (TransferItem it : items) {
                    if (it instanceof FileItem) {
                        FileItem item = (FileItem) it;
                        try {
                            copyUriToFile(item.uri, item.name, item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                navigateNext();
            }
        });
    }

    /**
     * Writes the Uri's content to a file named fileName under the app's files directory and
     * records it in item.file; on any IOException item.file is left unchanged.
     */
    public void copyUriToFile(Uri uri, String fileName, FileItem item) {
        File baseDir = getFilesDir();
        File file = new File(baseDir, fileName);
        // Names that resolve outside the files directory are rejected, e.g. "../x" lands in its
        // parent and fails the check.
        if (!isInsideDir(baseDir, file)) {
            return;
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream os = null;
        InputStream is = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any existing file of that name, so a repeated share
            // overwrites it.
            os = new FileOutputStream(file);
            is = getApplicationContext().getContentResolver().openInputStream(uri);
            StreamUtils.copyStream(is, os);
            is.close();
            os.close();
            item.file = new File(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; the separator is
     * appended so a base of /a/files does not match /a/files2/x, and the directory itself fails
     * the check. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            copySharedFiles(shareItems);
        } else {
            // After a denial, a false rationale result opens the app's system settings; otherwise
            // the splash closes. Neither branch navigates on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppSettingsUtil.openAppSettings(getPackageName(), this);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Parses the new intent as onCreate does, but only the Uri copy path leads to navigation
        // from here; no delay timer or ad is started.
        IntentParser parser = new IntentParser(intent);
        shareItems = parser.parse(this);
        if (shareItems != null && !shareItems.isEmpty()) {
            TaskManager.getInstance().clear();
            TaskManager.getInstance().addAll(shareItems);
            boolean hasUriItem = false;
            for (TransferItem it : shareItems) {
                if (it instanceof FileItem) {
                    FileItem item = (FileItem) it;
                    if (item.uri != null) {
                        hasUriItem = true;
                        break;
                    }
                }
            }
            if (hasUriItem) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 124);
                } else {
                    copySharedFiles(shareItems);
                }
            }
        }
    }

    public void navigateNext() {
        // Guards repeated calls from the timer, ad callbacks and copy task: both branches below
        // call finish, so only the first call navigates.
        if (isFinishing()) return;
        if (previousActivity != null) {
            Intent nextIntent = previousActivity.getIntent();
            // The previous activity is finished unless it is one of the four transfer screens; its
            // intent is started again in either case.
            if (!(previousActivity instanceof SendActivity) && !(previousActivity instanceof ReceiveActivity)
                    && !(previousActivity instanceof WebShareActivity) && !(previousActivity instanceof WebTransferActivity)) {
                previousActivity.finish();
            }
            startActivity(nextIntent);
            finish();
        } else {
            // A profile of -1 means none has been chosen yet, so setup comes first; share_data 1
            // marks that shared items are waiting.
            if (PrefsHelper.getInt("profile", -1) == -1) {
                Intent gotoProfile = new Intent(this, ProFileActivity.class);
                if (shareItems != null && !shareItems.isEmpty()) {
                    gotoProfile.putExtra("share_data", 1);
                }
                startActivity(gotoProfile);
            } else {
                if (shareItems != null && !shareItems.isEmpty()) {
                    startActivity(new Intent(this, EntrySelectActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            }
            finish();
            // Removes the transition animation between the splash and the next screen.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleanup happens only when finishing, so a pause while another activity covers this one
        // keeps the ad and the timer.
        if (isFinishing()) {
            if (splashAd != null) {
                splashAd.setListener(null);
                splashAd = null;
            }
            delayHandler.removeMessages(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (splashAd != null) {
            splashAd.setListener(null);
            splashAd = null;
        }
        delayHandler.removeMessages(0);
    }

    @Override
    public void showSplashAd() {
        if (isFinishing()) return;
        if (splashAd != null) {
            splashAd.show();
            LogUtils.log("SplashAd", "Show");
        }
    }

    @Override
    public void onAdReady(int platform) {
        delayHandler.removeMessages(0);
        // Keeps the splash up for at least about 1000 ms from when the ad loading started: ready
        // at 300 ms waits 700 ms more, while ready at 980 ms leaves 20 ms, which is 50 or less, so
        // it navigates at once.
        long delta = 1000 - (System.currentTimeMillis() - splashStartTime);
        if (delta > 50) {
            delayHandler.sendEmptyMessageDelayed(0, delta);
        } else {
            navigateNext();
        }
    }

    @Override
    public void onAdCancelled() {
        // Drops the pending timer; from here only onAdClosed or another onAdReady call leads to
        // navigation.
        delayHandler.removeMessages(0);
    }

    @Override
    public void onAdClosed() {
        navigateNext();
    }

    /**
     * Shows the ad only when the Splash placement is enabled, the user is not Pro, the toggle
     * (default off) is set, the secure flag is unset and a profile exists. The last check needs
     * more time to have passed since the stored timestamp than the configured spacing.
     */
    private boolean shouldShowSplashAd() {
        if (!AdConfig.getInstance().isAdEnabled("Splash")) return false;
        if (ProUtils.isPro() || !PrefsHelper.getBoolean("splash_ad_toggle", false)) return false;
        if (SecurePrefs.getBoolean("bMcDJGFn", false)) return false;
        if (PrefsHelper.getInt("profile", -1) == -1) return false;
        return System.currentTimeMillis() - SecurePrefs.getLong("QUQA7jhq", 0) > AdConfig.getInstance().getSplashAdSpace();
    }
}
