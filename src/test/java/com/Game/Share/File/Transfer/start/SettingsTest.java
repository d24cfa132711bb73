package com.Game.Share.File.Transfer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.ProFileSettingActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SettingActivity;
import com.Game.Share.File.Transfer.SplashActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.bean.DeviceIcons;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.iap.BillingService;
import com.Game.Share.File.Transfer.iap.ProUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.transfer.LocalePrefs;
import app.transfer.PrefsHelper;
import app.transfer.SecurePrefs;
import app.transfer.SizeFormatter;
import app.transfer.StoragePaths;
import app.transfer.TransferRecordDao;
import xyz.alsanex.sharesdk.App2;

/** The settings screen (from MainActivity) and remove ads through the billing stand-in. */
public class SettingsTest extends StartHarness {

    ActivityController<SettingActivity> settings() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup();
        idle();
        return controller;
    }

    static String text(SettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void record(int type, int state, long size, String path) {
        FileInfo2 info = new FileInfo2();
        info.type = type;
        info.state = state;
        info.size = size;
        info.path = path;
        info.name = new File(path).getName();
        info.date = System.currentTimeMillis();
        new TransferRecordDao().insert(info);
    }

    static String file(String name, long size) throws IOException {
        File dir = new File(StoragePaths.getInShareDir());
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void showsProfileDeviceTotalsAndPathAndEditsTheProfile() throws IOException {
        setProfile(5, "Carol Smith");
        Settings.Global.putString(app.getContentResolver(), "device_name", "Carol phone");
        record(1, 2, 1536, file("sent.bin", 1536));
        record(1, 4, 512, file("sent2.bin", 512));
        record(2, 2, 1048576, file("got.bin", 1048576));
        record(2, 2, 700, "/gone/missing.bin");
        record(1, 1, 900, file("failed.bin", 900));

        ActivityController<SettingActivity> controller = settings();
        SettingActivity screen = controller.get();
        waitFor(() -> !text(screen, R.id.eo).isEmpty());
        assertEquals(DeviceIcons.getIconRes(5), shadowOf(((ImageView) screen.findViewById(R.id.fh)).getDrawable()).getCreatedFromResId());
        assertEquals("Carol_Smith", text(screen, R.id.i9));
        assertTrue(text(screen, R.id.pk).endsWith(":Carol phone"));
        assertEquals(SizeFormatter.format(2048), text(screen, R.id.m2));
        assertEquals("2,048 B", text(screen, R.id.m0));
        assertEquals(SizeFormatter.format(1048576), text(screen, R.id.k8));
        assertEquals("3", text(screen, R.id.eo));
        assertEquals(StoragePaths.getInShareDir(), text(screen, R.id.iz));

        click(screen, R.id.dz);
        Intent edit = nextStarted(ProFileSettingActivity.class);
        controller.pause().stop();
        ProFileSettingActivity profile = open(ProFileSettingActivity.class, edit);
        RecyclerView grid = profile.findViewById(R.id.kb);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(6).itemView.performClick();
        ((EditText) profile.findViewById(R.id.i9)).setText("Carol2");
        click(profile, R.id.btn_profile_save);
        assertTrue(profile.isFinishing());
        assertNull("only closes when opened from the settings", shadowOf(app).getNextStartedActivity());
        controller.restart().resume();
        assertEquals("Carol2", text(screen, R.id.i9));
        assertEquals(DeviceIcons.getIconRes(6), shadowOf(((ImageView) screen.findViewById(R.id.fh)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void languageIsSavedAppliedAndTheScreenRestartsInIt() {
        SettingActivity screen = settings().get();
        click(screen, R.id.h6);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(4); // index 3: Español
        idle();
        assertEquals(3, LocalePrefs.getLanguageIndex(screen));
        assertEquals("es", screen.getResources().getConfiguration().locale.getLanguage());
        assertTrue(screen.isFinishing());
        SettingActivity restarted = open(SettingActivity.class, nextStarted(SettingActivity.class));
        assertEquals("Español", text(restarted, R.id.h5));
        assertEquals("es", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void savedLanguageAppliesOnALaterRun() {
        setProfile(1, "Fay");
        LocalePrefs.setLanguageIndex(app, 5);
        open(SplashActivity.class, launcher());
        idleFor(1000);
        MainActivity main = open(MainActivity.class, nextStarted(MainActivity.class));
        assertEquals("fr", main.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void saveLocationSwitchesToTheSdCardOnlyWhereOneExists() {
        SettingActivity noCard = settings().get();
        assertEquals(View.GONE, noCard.findViewById(R.id.kz).getVisibility());
        click(noCard, R.id.na);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The device reports a removable card as a second external files dir.
        final File card = new File(app.getCacheDir(), "sdcard1");
        final File cardFiles = new File(card, "Android/data/" + app.getPackageName() + "/files");
        cardFiles.mkdirs();
        App2.setContext(new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{app.getExternalFilesDir(type), cardFiles};
            }
        });
        SettingActivity screen = settings().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.kz).getVisibility());
        click(screen, R.id.kz);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(1, PrefsHelper.getInt("storage", 0));
        String sdDir = StoragePaths.getSdCardDir();
        assertEquals(cardFiles.getAbsolutePath(), sdDir);
        assertEquals(sdDir, text(screen, R.id.iz));
        assertEquals("received files go to the card", sdDir, StoragePaths.getStorageDir());
    }

    @Test
    public void shareAppSendsALinkToTheApp() {
        SettingActivity screen = settings().get();
        click(screen, R.id.ma);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + app.getPackageName()));
    }

    @Test
    public void removeAdsPurchaseGrantsNothing() {
        // The host binds the service as Android would.
        Intent bind = new Intent(app, BillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BillingService.class),
                Robolectric.buildService(BillingService.class, bind).create().get().onBind(bind));
        SettingActivity screen = settings().get();
        assertNotNull("bound to billing", screen.mService);
        click(screen, R.id.dl);
        assertFalse(ProUtils.isPro());
        assertFalse(SecurePrefs.getBoolean("bMcDJGFn", false));
        assertFalse(PrefsHelper.getBoolean("JFOEJO", true));
    }

    @Test
    public void removeAdsIsOfferedOnlyWhenTheDeviceNameDoesNotEndInADigit() {
        Settings.Global.putString(app.getContentResolver(), "device_name", "Phone 2");
        SettingActivity screen = settings().get();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        click(screen, R.id.dl);
        assertNull(screen.mService);
        assertNull(ShadowToast.getLatestToast());
    }
}
