package com.Game.Share.File.Transfer.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.CompleteActivity;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.server.BundleService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.transfer.PrefsHelper;
import app.transfer.TaskManager;
import xyz.alsanex.sharesdk.task.Task;

/** The rules the history jobs rest on: grouping, app folders, selection actions, refreshes. */
public class HistoryRulesTest extends HistoryHarness {

    static String day(long daysAgo) {
        return "[" + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - daysAgo * DAY)) + "]";
    }

    /** A received split app as the receiver stores it: a folder task with a file set. */
    File splitApp() {
        File folder = new File(dir, "com.game");
        file("com.game/base.apk", 300);
        file("com.game/split_config.apk", 200);
        file("com.game/icon.png", 10);
        Task task = new Task();
        task.setFiles(new HashSet<>());
        task.setType(2);
        task.setPath(folder.getAbsolutePath());
        task.setFileName("com.game.apk");
        task.setTotalSize(500);
        task.setDownloaded(500);
        task.setState(2);
        task.setMediaType(0);
        dao.insert(FileInfo2.fromTask(task));
        return folder;
    }

    @Test
    public void everyTabGroupsItsOwnRecordsByDayWithTotalsDropsMissingFilesAndSwitchesToSent() {
        String[][] kinds = {{"2", "apk", "0"}, {"3", "mp4", "1"}, {"4", "mp3", "2"}, {"5", "jpg", "3"}, {"6", "pdf", "5"}};
        for (String[] k : kinds) {
            record(file("new." + k[1], 100), 2, 2, Integer.parseInt(k[2]), 100, 0);
            record(file("more." + k[1], 20), 2, 2, Integer.parseInt(k[2]), 20, 0);
            record(file("old." + k[1], 50), 2, 2, Integer.parseInt(k[2]), 50, 3);
            record(file("gone." + k[1], 70), 2, 2, Integer.parseInt(k[2]), 70, 0);
            new File(dir, "gone." + k[1]).delete();
            record(file("sent." + k[1], 5), 1, 2, Integer.parseInt(k[2]), 5, 0);
        }
        record(file("part.mp4", 400), 2, -3, 1, 100, 0);
        record(file("stale.pdf", 400), 2, -1, 5, 300, 3);
        HistoryActivity a = openHistory();
        for (String[] k : kinds) {
            Fragment tab = page(a, Integer.parseInt(k[0]));
            List<String> rows = rows(tab);
            assertEquals(k[1], day(0), rows.get(0));
            assertTrue(k[1] + rows, rows.indexOf(day(3)) > 1);
            assertFalse(k[1], shows(tab, "gone"));
            if (!k[1].equals("jpg")) {
                assertEquals(k[1], "[2 files, 120 B]", rows.get(1));
                assertEquals(k[1], "[1 files, 50 B]", rows.get(rows.indexOf(day(3)) + 1));
            } else {
                assertEquals(5, rows.size());
            }
            click(tab.getView().findViewById(R.id.fd).findViewById(R.id.lx));
            settle();
            assertEquals(k[1], 3 - (k[1].equals("jpg") ? 1 : 0), rows(tab).size());
            assertFalse(k[1], shows(tab, "new"));
        }
        List<String> unfinished = rows(page(a, 0));
        assertEquals(Arrays.asList(day(0), "[part.mp4][100 B][25%][Delete]", day(3), "[stale.pdf][300 B][75%][Delete]"), unfinished);
    }

    @Test
    public void aTapInEachMediaTabOpensThatFile() {
        String[] names = {"clip.mp4", "song.mp3", "pic.jpg", "paper.pdf"};
        for (int i = 0; i < names.length; i++) received(names[i], 10, i == 3 ? 5 : i + 1);
        HistoryActivity a = openHistory();
        for (int i = 0; i < names.length; i++) {
            Fragment tab = page(a, 3 + i);
            click(i == 2 ? list(tab.getView()).getChildAt(1) : row(tab, names[i]));
            assertTrue(names[i], chosen(Intent.ACTION_VIEW).getData().getPath().endsWith(names[i]));
        }
    }

    @Test
    public void splitAppInstallsItsApkPartsOnceInstallingIsAllowed() {
        File folder = splitApp();
        File doc = received("paper.pdf", 10, 5);
        HistoryActivity a = openHistory();
        Fragment apps = page(a, 2);
        click(row(apps, "com.game.apk"));
        // not yet allowed: Android's "install unknown apps" page, then back with it allowed
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        Intent install = shadowOf(app).getNextStartedService();
        assertEquals(BundleService.class.getName(), install.getComponent().getClassName());
        List<String> parts = install.getStringArrayListExtra("list");
        assertEquals(2, parts.size());
        assertTrue(parts.contains(new File(folder, "split_config.apk").getAbsolutePath()));
        assertFalse(parts.contains(new File(folder, "icon.png").getAbsolutePath()));
        // the host runs the started service: one installer session holds both parts
        Robolectric.buildService(BundleService.class, install).create().startCommand(0, 1);
        until(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // the same record in All installs too, and a file gone since listing only says so
        Fragment all = page(a, 1);
        while (shadowOf(app).getNextStartedService() != null) ;
        click(row(all, "com.game.apk"));
        assertEquals(2, shadowOf(app).getNextStartedService().getStringArrayListExtra("list").size());
        View row = row(all, "paper.pdf");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        doc.delete();
        click(row);
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unfinishedSelectModeDeletesOnlyTheCheckedAndBackLeavesIt() {
        File a1 = file("a.bin", 100);
        record(a1, 2, -2, 0, 10, 0);
        File b1 = file("b.bin", 100);
        record(b1, 2, -1, 0, 10, 0);
        HistoryActivity a = openHistory();
        Fragment unfinished = page(a, 0);
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.lv).isVisible());
        shadowOf(a).clickMenuItem(R.id.lv);
        idle();
        click(row(unfinished, "a.bin"));
        action(a, R.id.dd);
        confirm();
        settle();
        assertFalse(a1.exists());
        assertTrue(b1.exists());
        assertEquals(Arrays.asList("b.bin"), storedNames());
        assertFalse(shows(unfinished, "a.bin"));

        // back first ends the select mode, the screen stays
        shadowOf(a).clickMenuItem(R.id.lv);
        idle();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, row(unfinished, "b.bin").findViewById(R.id.ls).getVisibility());
    }

    @Test
    public void selectionActionsShareFilesNotFoldersAndRemoveRecordsOnly() {
        File one = received("one.txt", 10, 5);
        File two = received("two.txt", 20, 5);
        File folder = new File(dir, "Album");
        file("Album/x.jpg", 5);
        record(folder, 2, 2, 4, 5, 0);
        HistoryActivity a = openHistory();
        Fragment all = page(a, 1);

        row(all, "one.txt").performLongClick();
        idle();
        click(row(all, "Album"));
        action(a, R.id.m9);
        assertEquals("Folders cannot be shared", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(row(all, "Album"));
        click(row(all, "two.txt"));
        action(a, R.id.m9);
        assertEquals(2, chosen(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        click(all.getView().findViewById(R.id.ca));
        confirm();
        settle();
        assertTrue(one.exists() && two.exists());
        assertEquals(Arrays.asList("Album"), storedNames());
        assertEquals(3, rows(all).size());
    }

    @Test
    public void sendAgainSkipsMissingFilesCarriesSplitPartsAndIsHiddenAfterATransfer() {
        File gone = received("gone.txt", 10, 5);
        File folder = splitApp();
        HistoryActivity a = openHistory();
        Fragment all = page(a, 1);
        row(all, "gone.txt").performLongClick();
        idle();
        gone.delete();
        action(a, R.id.lx);
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertTrue(TaskManager.getInstance().getItems().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(row(all, "gone.txt"));
        click(row(all, "com.game.apk"));
        action(a, R.id.lx);
        FileInfo picked = (FileInfo) TaskManager.getInstance().getItems().get(0);
        assertEquals(new File(folder, "base.apk").getAbsolutePath(), picked.path);
        assertEquals(3, picked.splitFiles.size());

        // opened by ReceiveActivity after a receive (type 2): no send-again item
        HistoryActivity after = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra("type", 2)).setup().get();
        settle();
        row(page(after, 1), "com.game.apk").performLongClick();
        idle();
        assertNull(findItem(after.getWindow().getDecorView(), R.id.lx));
        assertTrue(findItem(after.getWindow().getDecorView(), R.id.m9).isShown());
    }

    @Test
    public void photosTabStillReloadsAfterItsOwnDelete() {
        received("p1.jpg", 10, 3);
        received("p2.jpg", 10, 3);
        received("d.pdf", 10, 5);
        HistoryActivity a = openHistory();
        Fragment photos = page(a, 5);
        assertEquals(3, rows(photos).size());
        list(photos.getView()).getChildAt(1).performLongClick();
        idle();
        click(photos.getView().findViewById(R.id.ca));
        confirm();
        settle();
        assertEquals(2, rows(photos).size());
        // a photo arrives, then a delete in the Documents tab next door notifies every tab
        received("p3.jpg", 10, 3);
        Fragment docs = page(a, 6);
        popup(row(docs, "d.pdf"), R.id.ca);
        confirm();
        settle();
        assertEquals(3, rows(photos).size());
    }

    @Test
    public void completionListsOnlyThisTransfersFinishedFilesUpToCount() {
        PrefsHelper.putLong("cur_time_stamp", System.currentTimeMillis() - 1000);
        received("a.txt", 10, 5);
        received("b.txt", 10, 5);
        File gone = received("c.txt", 10, 5);
        gone.delete();
        record(file("d.txt", 10), 2, -1, 5, 5, 0);
        received("e.txt", 10, 5);
        // SendActivity passes entry; count is the number of files that went
        Intent intent = new Intent(app, CompleteActivity.class).putExtra("trans_size", 30L)
                .putExtra("speed", 400L * 1024).putExtra("count", 3).putExtra("type", 1).putExtra("entry", true);
        CompleteActivity c = Robolectric.buildActivity(CompleteActivity.class, intent).setup().get();
        Fragment f = c.getSupportFragmentManager().getFragments().get(0);
        assertEquals(Arrays.asList("[e.txt][10 B][Open]", "[b.txt][10 B][Open]", "[View history]"), rows(f));
        assertTrue(text(f.getView()).contains("[Faster than 20% of users]"));
        click(row(f, "View history"));
        Intent history = started(HistoryActivity.class);
        assertTrue(history.getBooleanExtra("entry", false));
        // back from that history goes home
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        h.onBackPressed();
        started(MainActivity.class);

        // nothing left of this transfer: no rows, no footer
        PrefsHelper.putLong("cur_time_stamp", System.currentTimeMillis() + 1000);
        CompleteActivity empty = Robolectric.buildActivity(CompleteActivity.class, intent).setup().get();
        assertTrue(rows(empty.getSupportFragmentManager().getFragments().get(0)).isEmpty());
    }
}
