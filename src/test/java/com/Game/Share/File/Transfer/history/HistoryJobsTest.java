package com.Game.Share.File.Transfer.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.CompleteActivity;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.OpenDirActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.server.BundleService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import app.transfer.PrefsHelper;
import app.transfer.ScanActivityChooser;
import app.transfer.TaskManager;

/** One test per history job, from MainActivity's history entry over real records and files. */
public class HistoryJobsTest extends HistoryHarness {

    @Test
    public void historyListsRecordsByDayPerTabWithSwitchAndEmptyState() {
        received("clip.mp4", 100, 1);
        received("song.mp3", 200, 2);
        received("pic.jpg", 300, 3);
        received("paper.pdf", 400, 5);
        record(file("old.pdf", 50), 2, 2, 5, 50, 2);
        record(file("mine.mp3", 700), 1, 2, 2, 700, 0);
        HistoryActivity a = openHistory();

        TabLayout tabs = a.findViewById(R.id.ns);
        assertEquals(7, tabs.getTabCount());
        assertEquals("All", a.getSupportActionBar().getTitle().toString());
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
        String before = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 2 * DAY));
        // All, received: newest day first, a header with count and size, then the files
        Fragment all = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pp + ":1");
        assertEquals("[" + today + "]", rows(all).get(0));
        assertEquals("[4 files, 1000 B]", rows(all).get(1));
        assertTrue(rows(all).contains("[paper.pdf][400 B]"));
        assertTrue(rows(all).indexOf("[" + before + "]") > rows(all).indexOf("[clip.mp4][100 B]"));
        assertTrue(rows(all).contains("[old.pdf][50 B]"));
        assertFalse(shows(all, "mine.mp3"));
        // the Music tab's send switch shows only the sent record
        Fragment music = page(a, 4);
        assertEquals("Music", a.getSupportActionBar().getTitle().toString());
        assertTrue(shows(music, "song.mp3"));
        click(music.getView().findViewById(R.id.fd).findViewById(R.id.lx));
        settle();
        assertTrue(shows(music, "mine.mp3"));
        assertFalse(shows(music, "song.mp3"));
        // Videos, Photos, Documents each list their own kind; Unfinished has nothing: empty state
        assertEquals("[clip.mp4][100 B]", rows(page(a, 3)).get(2));
        assertEquals(2, rows(page(a, 5)).size());
        assertTrue(shows(page(a, 6), "old.pdf"));
        Fragment unfinished = page(a, 0);
        assertEquals(View.VISIBLE, unfinished.getView().findViewById(R.id.e3).getVisibility());
        assertEquals(0, rows(unfinished).size());
    }

    @Test
    public void openingRecordsViewsFilesListsFoldersAndInstallsApps() {
        received("paper.pdf", 400, 5);
        File folder = new File(dir, "Photos");
        new File(folder, "inner.txt").getParentFile().mkdirs();
        file("Photos/inner.txt", 5);
        record(folder, 2, 2, 4, 1000, 0);
        File app = received("game.apk", 600, 0);
        shadowOf(this.app.getPackageManager()).setCanRequestPackageInstalls(true);
        HistoryActivity a = openHistory();
        Fragment all = page(a, 1);

        click(row(all, "paper.pdf"));
        Intent view = chosen(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());

        click(row(all, "Photos"));
        Intent open = started(OpenDirActivity.class);
        assertEquals(folder.getAbsolutePath(), open.getStringExtra("path"));
        OpenDirActivity dirScreen = Robolectric.buildActivity(OpenDirActivity.class, open).setup().get();
        ListView names = find(dirScreen.getWindow().getDecorView(), ListView.class);
        names.measure(0, 0);
        names.layout(0, 0, 1080, 1920);
        assertEquals("inner.txt", names.getAdapter().getItem(0));
        names.performItemClick(names.getChildAt(0), 0, 0);
        assertTrue(chosen(Intent.ACTION_VIEW).getData().getPath().endsWith("inner.txt"));

        click(row(all, "game.apk"));
        Intent install = shadowOf(this.app).getNextStartedService();
        assertEquals(BundleService.class.getName(), install.getComponent().getClassName());
        assertEquals(app.getAbsolutePath(), install.getStringArrayListExtra("list").get(0));
    }

    @Test
    public void actingOnRecordsDeletesSharesAndReloadsOtherTabs() {
        File app = received("game.apk", 600, 0);
        File keep = received("notes.txt", 30, 5);
        File song = received("song.mp3", 200, 2);
        File paper = received("paper.pdf", 400, 5);
        HistoryActivity a = openHistory();
        Fragment apps = page(a, 2);
        Fragment all = page(a, 1);
        assertTrue(shows(apps, "game.apk"));

        // popup: remove the record only; the file stays, the Apps tab next to it reloads
        popup(row(all, "game.apk"), R.id.ca);
        confirm();
        settle();
        assertTrue(app.exists());
        assertFalse(storedNames().contains("game.apk"));
        assertFalse(shows(all, "game.apk"));
        assertFalse(shows(apps, "game.apk"));

        // popup: share one file; delete one file with its record
        popup(row(all, "song.mp3"), R.id.m9);
        assertTrue(chosen(Intent.ACTION_SEND).hasExtra(Intent.EXTRA_STREAM));
        popup(row(all, "paper.pdf"), R.id.dd);
        confirm();
        assertFalse(paper.exists() || storedNames().contains("paper.pdf") || shows(all, "paper.pdf"));
        // Music's popup opens the folder holding the song
        popup(row(page(a, 4), "song.mp3"), R.id.m9);
        assertEquals(dir.getAbsolutePath(), started(OpenDirActivity.class).getStringExtra("path"));
        all = page(a, 1);

        // long press selects, a second tap adds; the bar's delete removes files and records
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(all, "notes.txt").performLongClick();
        idle();
        click(row(all, "song.mp3"));
        click(all.getView().findViewById(R.id.de));
        confirm();
        settle();
        assertFalse(keep.exists());
        assertFalse(song.exists());
        assertTrue(storedNames().isEmpty());
        assertEquals(View.VISIBLE, all.getView().findViewById(R.id.e3).getVisibility());
    }

    @Test
    public void sendAgainPutsPicksIntoTaskManagerAndGoesToPreCheckOrScan() {
        File doc = received("paper.pdf", 400, 5);
        HistoryActivity a = openHistory();
        Fragment all = page(a, 1);

        row(all, "paper.pdf").performLongClick();
        idle();
        action(a, R.id.lx);
        assertEquals(1, TaskManager.getInstance().getItems().size());
        assertEquals(doc.getAbsolutePath(), TaskManager.getInstance().getItems().get(0).getId());
        assertEquals(1, started(com.Game.Share.File.Transfer.ConnectionCheckActivity.class).getIntExtra("code", 0));

        // with Wi-Fi, Bluetooth, location and its permission on, straight to the scan screen
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        action(a, R.id.lx);
        started(ScanActivityChooser.getActivityClass());
    }

    @Test
    public void unfinishedTransfersShowProgressAndCanBeDeleted() {
        File part = file("movie.mp4", 512);
        record(part, 2, -2, 1, 256, 0);
        File failed = file("book.pdf", 100);
        record(failed, 2, -1, 5, 25, 0);
        received("done.txt", 10, 5);
        HistoryActivity a = openHistory();
        Fragment unfinished = page(a, 0);

        assertTrue(rows(unfinished).contains("[movie.mp4][256 B][50%][Delete]"));
        assertTrue(rows(unfinished).contains("[book.pdf][25 B][25%][Delete]"));
        assertFalse(shows(unfinished, "done.txt"));
        click(row(unfinished, "movie.mp4").findViewById(R.id.dd));
        confirm();
        settle();
        assertFalse(part.exists());
        assertFalse(storedNames().contains("movie.mp4"));
        assertFalse(shows(unfinished, "movie.mp4"));
        assertTrue(shows(unfinished, "book.pdf"));
    }

    @Test
    public void completionShowsTotalsAndLastRecordsOpensThemAndLeadsToHistory() {
        received("earlier.txt", 10, 5);
        PrefsHelper.putLong("cur_time_stamp", System.currentTimeMillis());
        File song = received("song.mp3", 1000, 2);
        received("paper.pdf", 2000, 5);
        // as ReceiveActivity starts it after a receive
        Intent intent = new Intent(app, CompleteActivity.class).putExtra("trans_size", 3000L)
                .putExtra("speed", 3000000L).putExtra("count", 2).putExtra("type", 2);
        CompleteActivity c = Robolectric.buildActivity(CompleteActivity.class, intent).setup().get();
        settle();
        Fragment f = c.getSupportFragmentManager().getFragments().get(0);
        String screen = text(f.getView());
        assertTrue(screen, screen.contains("[2.93 KB]") && screen.contains("[2.86 MB/s]")
                && screen.contains("[Faster than 70% of users]"));
        assertEquals("[paper.pdf][1.95 KB][Open]", rows(f).get(0));
        assertEquals("[song.mp3][1000 B][Open]", rows(f).get(1));
        assertFalse(screen.contains("earlier.txt"));

        click(row(f, "song.mp3").findViewById(R.id.im));
        assertTrue(chosen(Intent.ACTION_VIEW).getType().startsWith("audio/"));
        click(row(f, "View history"));
        started(HistoryActivity.class);
        assertTrue(c.isFinishing());
    }
}
