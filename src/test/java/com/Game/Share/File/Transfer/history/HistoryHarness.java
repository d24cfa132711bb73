package com.Game.Share.File.Transfer.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.view.MyViewPager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.transfer.TransferRecordDao;
import xyz.alsanex.sharesdk.task.Task;

/**
 * Writes records as the transfer screens do (FileInfo2.fromTask through TransferRecordDao) over
 * real files, opens HistoryActivity from MainActivity and reads/clicks the rows a user sees.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HistoryHarness {
    static final long DAY = 24L * 3600 * 1000;
    protected Application app;
    protected TransferRecordDao dao;
    protected File dir;
    private long lastDate;

    @Before
    public void setUpHistory() {
        app = RuntimeEnvironment.getApplication();
        dao = new TransferRecordDao();
        dir = new File(app.getFilesDir(), "received");
        dir.mkdirs();
    }

    File file(String name, int len) {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[len]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** A record as ReceiveActivity (type 2) or SendActivity (type 1) stores it for a task. */
    FileInfo2 record(File f, int type, int state, int media, long transferred, long daysAgo) {
        Task task = new Task();
        task.setType(type);
        task.setPath(f.getAbsolutePath());
        task.setFileName(f.getName());
        task.setTotalSize(f.isDirectory() ? 1000 : f.length());
        task.setDownloaded(transferred);
        task.setState(state);
        task.setMediaType(media);
        FileInfo2 info = FileInfo2.fromTask(task);
        // records stored in one millisecond would have no order by date
        info.date = lastDate = Math.max(info.date, lastDate + 1);
        info.date -= daysAgo * DAY;
        info.zeroDate -= daysAgo * DAY;
        dao.insert(info);
        return info;
    }

    File received(String name, int len, int media) {
        File f = file(name, len);
        record(f, 2, 2, media, len, 0);
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for background work, idling the main looper meanwhile. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Lets App's background loads, and what they post back, finish (up to 10 s). */
    static void settle() {
        ThreadPoolExecutor pool;
        try {
            Field f = App.class.getDeclaredField("backgroundExecutor");
            f.setAccessible(true);
            pool = (ThreadPoolExecutor) f.get(App.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int quiet = 0;
        long end = System.currentTimeMillis() + 10000;
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) throw new AssertionError("background work still running");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        idle();
    }

    /** MainActivity's history entry, then the screen it starts. */
    HistoryActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_history).performClick();
        Intent next = started(HistoryActivity.class);
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
        settle();
        return a;
    }

    Intent started(Class<?> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The intent a chooser was started for (FileOpener wraps every view/send in a chooser). */
    Intent chosen(String action) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no chooser started", next);
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        Intent inner = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    static Fragment page(HistoryActivity a, int p) {
        ((MyViewPager) a.findViewById(R.id.pp)).setCurrentItem(p);
        settle();
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pp + ":" + p);
    }

    static RecyclerView list(View root) {
        RecyclerView rv = find(root, RecyclerView.class);
        assertNotNull(rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The visible texts of each shown row, joined, e.g. "[a.mp4][100 B]". */
    static List<String> rows(Fragment f) {
        RecyclerView rv = list(f.getView());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i)));
        return out;
    }

    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    static View row(Fragment f, String name) {
        RecyclerView rv = list(f.getView());
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i)).contains("[" + name)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + rows(f));
    }

    static boolean shows(Fragment f, String name) {
        for (String r : rows(f)) if (r.contains("[" + name)) return true;
        return false;
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /** Opens a row's "more" popup and picks an item. */
    static void popup(View row, int item) {
        click(row.findViewById(R.id.i4));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup", menu);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks an item of the action mode's bar, as a user does. */
    static void action(Activity a, int id) {
        ActionMenuItemView v = findItem(a.getWindow().getDecorView(), id);
        assertNotNull("no action item " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    static ActionMenuItemView findItem(View v, int id) {
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id
                && v.isShown()) {
            return (ActionMenuItemView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ActionMenuItemView found = findItem(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (FileInfo2 r : dao.queryAll()) names.add(r.name);
        return names;
    }
}
