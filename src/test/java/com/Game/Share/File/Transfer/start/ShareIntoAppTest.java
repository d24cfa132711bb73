package com.Game.Share.File.Transfer.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.EntrySelectActivity;
import com.Game.Share.File.Transfer.ProFileActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SplashActivity;
import com.Game.Share.File.Transfer.WebShareExpActivity;
import com.Game.Share.File.Transfer.bean.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.transfer.ScanActivityChooser;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

/** Files shared into the app reach TaskManager, are copied in, and EntrySelectActivity offers the routes. */
@Config(shadows = QuietP2p.class)
public class ShareIntoAppTest extends StartHarness {
    static final String AUTHORITY = "com.other.files";

    /** Another app's files: content:// items with a display name (their bytes are registered with the resolver). */
    public static class OtherAppFiles extends ContentProvider {
        static final Map<String, String> FILES = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpFiles() {
        Robolectric.setupContentProvider(OtherAppFiles.class, AUTHORITY);
        OtherAppFiles.FILES.clear();
        OtherAppFiles.FILES.put("notes.txt", "meeting at nine");
        OtherAppFiles.FILES.put("list.txt", "milk, bread");
        OtherAppFiles.FILES.put("../escape.txt", "outside");
        for (final Map.Entry<String, String> file : OtherAppFiles.FILES.entrySet()) {
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(shared(file.getKey()),
                    () -> new ByteArrayInputStream(file.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        TaskManager.getInstance().clear();
    }

    static Uri shared(String name) {
        return Uri.parse("content://" + AUTHORITY + "/files/" + Uri.encode(name));
    }

    static Intent sendMultiple(String... names) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) uris.add(shared(name));
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .setClassName("com.Game.Share.File.Transfer", SplashActivity.class.getName());
    }

    static List<FileItem> items() {
        List<FileItem> items = new ArrayList<>();
        for (TransferItem item : TaskManager.getInstance().getItems()) items.add((FileItem) item);
        return items;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sharedFilesAreCopiedInAndEntrySelectOffersTheRoutes() throws IOException {
        setProfile(1, "Dan");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(SplashActivity.class, sendMultiple("notes.txt", "list.txt"));
        List<FileItem> items = items();
        assertEquals(2, items.size());
        assertEquals("notes.txt", items.get(0).name);
        assertEquals("text/plain", items.get(0).info.mimeType);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent entry = nextStarted(EntrySelectActivity.class);
        assertEquals(new File(app.getFilesDir(), "notes.txt").getCanonicalPath(), items.get(0).file.getCanonicalPath());
        assertEquals("meeting at nine", read(items.get(0).file));
        assertEquals("milk, bread", read(items.get(1).file));

        EntrySelectActivity select = open(EntrySelectActivity.class, entry);
        click(select, R.id.entry_phone);
        Intent phone = nextStarted(ConnectionCheckActivity.class);
        assertEquals(1, phone.getIntExtra("code", 0));
        assertTrue(phone.getBooleanExtra("entry", false));
        open(ConnectionCheckActivity.class, phone);
        click(select, R.id.entry_pc);
        assertTrue(nextStarted(WebShareExpActivity.class).getBooleanExtra("entry", false));
        // The pre-check, once its rows pass, opens the scan screen with "entry" (ConnectionCheckActivity.proceedToNextPage).
        open(ScanActivityChooser.getActivityClass(), new Intent(app, ScanActivityChooser.getActivityClass()).putExtra("entry", true));
        assertTrue("closes once the scan screen has the entry", select.isFinishing());
    }

    @Test
    public void nameLeavingTheFolderIsNotCopiedAndSingleSendIsRead() {
        setProfile(1, "Dan");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("../escape.txt"))
                .setClassName("com.Game.Share.File.Transfer", SplashActivity.class.getName());
        open(SplashActivity.class, send);
        FileItem item = items().get(0);
        assertEquals("../escape.txt", item.name);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        nextStarted(EntrySelectActivity.class);
        assertNull(item.file);
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape.txt").exists());
    }

    @Test
    public void firstRunShareGoesThroughProfileToEntrySelect() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(SplashActivity.class, sendMultiple("notes.txt"));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent profile = nextStarted(ProFileActivity.class);
        assertEquals(1, profile.getIntExtra("share_data", 0));
        ProFileActivity screen = open(ProFileActivity.class, profile);
        click(screen, R.id.btn_profile_save);
        nextStarted(EntrySelectActivity.class);
    }

    @Test
    public void storagePermissionAnswersDecideWhetherTheSplashGoesOn() {
        setProfile(1, "Dan");
        SplashActivity granted = open(SplashActivity.class, sendMultiple("notes.txt"));
        String[] asked = shadowOf(granted).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).getNextStartedActivity();
        idleFor(1000);
        assertNull("waits for the answer", shadowOf(app).getNextStartedActivity());
        granted.onRequestPermissionsResult(124, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        nextStarted(EntrySelectActivity.class);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SplashActivity denied = open(SplashActivity.class, sendMultiple("notes.txt"));
        shadowOf(app).getNextStartedActivity();
        denied.onRequestPermissionsResult(124, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        SplashActivity never = open(SplashActivity.class, sendMultiple("notes.txt"));
        shadowOf(app).getNextStartedActivity();
        never.onRequestPermissionsResult(124, asked, new int[0]);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        idleFor(2000);
        assertNull("never goes on by itself", shadowOf(app).getNextStartedActivity());
    }
}
