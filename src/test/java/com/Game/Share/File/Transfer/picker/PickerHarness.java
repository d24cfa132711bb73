package com.Game.Share.File.Transfer.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.transfer.FileCache;
import app.transfer.TaskManager;

/** Host setup for the picker: media rows in the host's MediaStore, files in its external storage, installed apps. */
@RunWith(RobolectricTestRunner.class)
public abstract class PickerHarness {
    static final int IMAGE = 1, AUDIO = 2, VIDEO = 3, OTHER = 0;
    protected Application app;
    protected File sd;

    @Before
    public void setUpPicker() {
        app = RuntimeEnvironment.getApplication();
        TaskManager tm = TaskManager.getInstance();
        tm.listeners.clear();
        tm.clear();
        tm.setWebShare(false);
        FileCache.setApks(null);
        FileCache.setInstalledApps(null);
        FileCache.setFiles(null);
        FileCache.setMusic(null);
        FileCache.setImages(null);
        FileCache.setDocuments(null);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaDb.class).create(info);
        sd = Environment.getExternalStorageDirectory();
    }

    /** A real file of len bytes under external storage. */
    File file(String rel, int len) {
        File f = new File(sd, rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[len]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    /** A real APK (a manifest for package com.example.game, label "Game") with its MediaStore row. */
    File apkFile(String rel) {
        File f = media(OTHER, rel, 0, "application/vnd.android.package-archive", 0, null);
        try (java.io.InputStream in = getClass().getResourceAsStream("/picker/game.apk")) {
            java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    /** The fragment of that class among the picker's fragments and their children. */
    static <T extends Fragment> T frag(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T child = f.isAdded() ? frag(f.getChildFragmentManager(), cls) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** A real file plus its MediaStore row, as the media scanner would hold it. */
    File media(int kind, String rel, int len, String mime, long duration, String artist) {
        File f = file(rel, len);
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", f.getName());
        v.put("_size", f.length());
        v.put("mime_type", mime);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("title", f.getName());
        v.put("title_key", f.getName().toLowerCase());
        v.put("bucket_display_name", f.getParentFile().getName());
        v.put("duration", duration);
        v.put("artist", artist);
        v.put("is_music", kind == AUDIO ? 1 : 0);
        Uri uri = kind == IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : kind == AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : kind == VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        app.getContentResolver().insert(uri, v);
        return f;
    }

    /** A file of len bytes (sparse, so a large one costs nothing) and its MediaStore row. */
    File bigFile(String rel, long len) {
        File f = media(OTHER, rel, 0, null, 0, null);
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw")) {
            raf.setLength(len);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ContentValues v = new ContentValues();
        v.put("_size", len);
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), v, "_data = ?", new String[]{f.getAbsolutePath()});
        return f;
    }

    /** A folder as the media scanner lists it: a row with the folder's path and name. */
    File folderRow(String rel) {
        File d = new File(sd, rel);
        d.mkdirs();
        ContentValues v = new ContentValues();
        v.put("_data", d.getAbsolutePath());
        v.put("_display_name", d.getName());
        v.put("_size", 0);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        return d;
    }

    /** An installed (non-system) app whose base APK is a real file. */
    File installApp(String pkg, String label, int len) {
        File apk = file("data-app/" + pkg + "/base.apk", len);
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.sourceDir = apk.getAbsolutePath();
        p.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(p);
        return apk;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background loaders), at most 10 s. */
    static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** MainActivity's send entry, as the user taps it. */
    FileSelectActivity openPicker() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_send).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileSelectActivity.class.getName(), next.getComponent().getClassName());
        FileSelectActivity picker = Robolectric.buildActivity(FileSelectActivity.class, next).setup().get();
        idle();
        return picker;
    }

    /**
     * Switches a tab host to its by-folder list, which shows the cache slot its flat twin filled and
     * loads again; waits until that load has replaced the slot (and the list), so an expanded folder stays.
     */
    static void byFolder(com.Game.Share.File.Transfer.view.TabGroup tabs, java.util.function.Supplier<List<?>> slot) {
        Object cached = slot.get();
        tabs.getChildAt(1).performClick();
        waitUntil("by-folder list loaded", () -> slot.get() != cached);
    }

    /** Lays the view tree out so RecyclerViews bind their rows. */
    static void layout(View root) {
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
    }

    /** The row bound at that adapter position. */
    static View rowAt(RecyclerView rv, int pos) {
        layout(rv.getRootView());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        if (h == null) {
            rv.scrollToPosition(pos);
            layout(rv.getRootView());
            h = rv.findViewHolderForAdapterPosition(pos);
        }
        if (h == null) fail("no row at " + pos);
        return h.itemView;
    }

    /** The picker's tab page i, made current as when the user swipes to it. */
    static View page(FileSelectActivity picker, int i) {
        ((androidx.viewpager.widget.ViewPager) picker.findViewById(R.id.pp)).setCurrentItem(i, false);
        idle();
        return picker.findViewById(R.id.pp);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the RecyclerView whose subtree shows the text. */
    static View row(RecyclerView rv, String shown) {
        layout(rv.getRootView());
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shows(rv.getChildAt(i), shown)) return rv.getChildAt(i);
        }
        fail("no row shows " + shown);
        return null;
    }

    static boolean shows(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
            }
        }
        return false;
    }
}
