package com.Game.Share.File.Transfer.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.ConnectionCheckActivity;
import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SearchActivity;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.adapter.FileItemAdapter;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.bean.SectionHeader;
import com.Game.Share.File.Transfer.fragment.AppListFragment;
import com.Game.Share.File.Transfer.fragment.AppListFragment2;
import com.Game.Share.File.Transfer.fragment.AudioTabFragment;
import com.Game.Share.File.Transfer.fragment.DirectoryFragment;
import com.Game.Share.File.Transfer.fragment.DocListFragment;
import com.Game.Share.File.Transfer.fragment.FileGridFragment;
import com.Game.Share.File.Transfer.fragment.FileListFragment;
import com.Game.Share.File.Transfer.fragment.FileListFragment2;
import com.Game.Share.File.Transfer.fragment.FileListFragment3;
import com.Game.Share.File.Transfer.fragment.FileSelectFragment;
import com.Game.Share.File.Transfer.fragment.FileSelectFragment2;
import com.Game.Share.File.Transfer.fragment.FileSelectTabFragment;
import com.Game.Share.File.Transfer.fragment.ImageListFragment;
import com.Game.Share.File.Transfer.fragment.TabHostFragment;
import com.Game.Share.File.Transfer.view.TabGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.transfer.SizeFormatter;
import app.transfer.FileCache;
import app.transfer.TaskManager;
import app.transfer.TransferItem;
import app.transfer.VpnWarningDialog;

/** One test per job of the picker, each started from MainActivity's send entry. */
public class PickerJobsTest extends PickerHarness {

    /** Apps tab, installed apps then APK files, ticked into the basket. */
    @Test
    public void appsTabPicksInstalledAppsAndApkFiles() {
        File notes = installApp("com.example.notes", "Notes", 1000);
        File data = file("Android/obb/com.example.notes/main.obb", 5000).getParentFile();
        installApp("com.example.maps", "Maps", 2000);
        File apk = apkFile("Download/game.apk");
        FileSelectActivity picker = openPicker();
        ImageListFragment apps = frag(picker.getSupportFragmentManager(), ImageListFragment.class);
        RecyclerView grid = apps.getView().findViewById(R.id.kb);
        waitUntil("apps loaded", () -> grid.getAdapter().getItemCount() >= 2);
        row(grid, "Notes").performClick();
        idle();
        // Notes has a data folder: the dialog offers it too; confirming keeps both.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ly).performClick();
        idle();
        assertTrue(TaskManager.getInstance().containsId(notes.getAbsolutePath()));
        assertTrue(TaskManager.getInstance().containsId(data.getAbsolutePath()));
        row(grid, "Maps").performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("3", text(picker.getWindow().getDecorView(), R.id.lw).replaceAll("\\D", ""));

        TabGroup tabs = picker.findViewById(R.id.nt);
        tabs.getChildAt(1).performClick();
        idle();
        FileSelectFragment2 apks = frag(picker.getSupportFragmentManager(), FileSelectFragment2.class);
        RecyclerView list = apks.getView().findViewById(R.id.kb);
        waitUntil("apks loaded", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("(1)", text(apks.getView(), R.id.ct));
        apks.getView().findViewById(R.id.ls).performClick();
        idle();
        assertTrue(TaskManager.getInstance().containsId(apk.getAbsolutePath()));
        assertEquals(4, TaskManager.getInstance().getItems().size());
    }

    /** Images as a grid, then by folder: a folder row expands and its box picks the folder. */
    @Test
    public void imagesTabPicksPhotosAndWholeFolders() {
        File a = media(IMAGE, "DCIM/Camera/a.jpg", 100, "image/jpeg", 0, null);
        media(IMAGE, "DCIM/Camera/b.jpg", 200, "image/jpeg", 0, null);
        media(IMAGE, "Pictures/Screenshots/s.png", 300, "image/png", 0, null);
        FileSelectActivity picker = openPicker();
        page(picker, 1);
        FileSelectTabFragment tab = frag(picker.getSupportFragmentManager(), FileSelectTabFragment.class);
        AppListFragment2 grid = frag(tab.getChildFragmentManager(), AppListFragment2.class);
        waitUntil("images loaded", () -> text(grid.getView(), R.id.ct).equals("(3)"));
        RecyclerView rv = grid.getView().findViewById(R.id.kb);
        int pos = ((FileItemAdapter) rv.getAdapter()).getItems2().indexOf(find(rv, a));
        rowAt(rv, pos).performClick();
        idle();
        assertTrue(TaskManager.getInstance().containsId(a.getAbsolutePath()));

        byFolder(tab.getView().findViewById(R.id.nt), FileCache::getCache);
        idle();
        FileGridFragment byFolder = frag(tab.getChildFragmentManager(), FileGridFragment.class);
        RecyclerView folders = byFolder.getView().findViewById(R.id.kb);
        waitUntil("folders shown", () -> folders.getAdapter().getItemCount() == 2);
        assertEquals("Screenshots", text(rowAt(folders, 0), R.id.i9));
        rowAt(folders, 1).performClick();
        idle();
        assertEquals(4, folders.getAdapter().getItemCount());
        ((CheckBox) rowAt(folders, 1).findViewById(R.id.ls)).performClick();
        idle();
        List<TransferItem> basket = TaskManager.getInstance().getItems();
        assertEquals(1, basket.size());
        assertEquals(a.getParent(), basket.get(0).getId());
        assertEquals(5, basket.get(0).getType());
        assertTrue(((CheckBox) rowAt(folders, 2).findViewById(R.id.ls)).isChecked());
    }

    /** Videos and music, flat with duration / artist, and by folder (kinds 3 and 4). */
    @Test
    public void videoAndMusicTabsListAndPickByFolder() {
        File clip = media(VIDEO, "Movies/clip.mp4", 400, "video/mp4", 65000, null);
        media(VIDEO, "Movies/trip.mp4", 500, "video/mp4", 3725000, null);
        File song = media(AUDIO, "Music/Band/song.mp3", 600, "audio/mpeg", 200000, "The Band");
        media(AUDIO, "Music/Band/other.mp3", 700, "audio/mpeg", 100000, "The Band");
        FileSelectActivity picker = openPicker();

        page(picker, 2);
        TabHostFragment videos = frag(picker.getSupportFragmentManager(), TabHostFragment.class);
        RecyclerView flat = frag(videos.getChildFragmentManager(), FileListFragment2.class).getView().findViewById(R.id.kb);
        waitUntil("videos", () -> flat.getAdapter().getItemCount() == 2);
        View clipRow = row(flat, "clip.mp4");
        assertEquals("1:05", text(clipRow, R.id.dy));
        clipRow.performClick();
        idle();
        assertTrue(TaskManager.getInstance().containsId(clip.getAbsolutePath()));
        byFolder(videos.getView().findViewById(R.id.nt), FileCache::get);
        idle();
        RecyclerView byFolder = frag(videos.getChildFragmentManager(), FileListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("video folders", () -> byFolder.getAdapter().getItemCount() == 1);
        rowAt(byFolder, 0).performClick();
        idle();
        assertEquals(3, byFolder.getAdapter().getItemCount());
        assertEquals("1:02:05", text(row(byFolder, "trip.mp4"), R.id.dy));
        rowAt(byFolder, 0).findViewById(R.id.ls).performClick();
        idle();
        assertEquals(1, TaskManager.getInstance().getItems().size());
        assertEquals(clip.getParent(), TaskManager.getInstance().getItems().get(0).getId());
        assertEquals(3, TaskManager.getInstance().getItems().get(0).getType());

        page(picker, 3);
        AudioTabFragment music = frag(picker.getSupportFragmentManager(), AudioTabFragment.class);
        RecyclerView songs = frag(music.getChildFragmentManager(), FileListFragment3.class).getView().findViewById(R.id.kb);
        waitUntil("music", () -> songs.getAdapter().getItemCount() == 2);
        assertTrue(text(row(songs, "song.mp3"), R.id.ge).startsWith("The Band"));
        byFolder(music.getView().findViewById(R.id.nt), FileCache::getCachedList);
        idle();
        RecyclerView albums = frag(music.getChildFragmentManager(), AppListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("music folders", () -> albums.getAdapter().getItemCount() == 1);
        rowAt(albums, 0).findViewById(R.id.ls).performClick();
        idle();
        FolderItem band = TaskManager.getInstance().findFolder(song.getParent(), 4);
        assertNotNull(band);
        assertEquals(2, band.children.size());
        assertEquals(2, TaskManager.getInstance().getItems().size());
    }

    /** Files tab: storage bar, folder browsing (breadcrumb, back, folders first), documents by type. */
    @Test
    public void filesTabBrowsesStorageAndDocumentCategories() {
        for (int i = 0; i < 12; i++) media(OTHER, "Documents/w" + i + ".docx", 100 + i, "application/msword", 0, null);
        File sheet = media(OTHER, "Documents/b.xls", 50, "application/vnd.ms-excel", 0, null);
        for (int i = 0; i < 8; i++) media(OTHER, "Documents/x" + i + ".xls", 60 + i, "application/vnd.ms-excel", 0, null);
        File photo = file("DCIM/Camera/p.jpg", 10);
        File readme = file("readme.txt", 10);
        FileSelectActivity picker = openPicker();
        page(picker, 4);
        FileSelectFragment files = frag(picker.getSupportFragmentManager(), FileSelectFragment.class);
        RecyclerView cats = files.getView().findViewById(R.id.ka);
        View internal = rowAt(cats, 0);
        ProgressBar bar = internal.findViewById(R.id.jc);
        long total = sd.getTotalSpace(), free = sd.getUsableSpace();
        assertEquals((int) (total / 1000), bar.getMax());
        // the host's disk is in use: used space moves a little between reads
        assertEquals((total - free) / 1000, bar.getProgress(), bar.getMax() / 100.0);
        assertTrue(bar.getProgress() > 0);
        assertEquals(5, cats.getAdapter().getItemCount());
        waitUntil("office count", () -> text(rowAt(cats, 1), R.id.ct).equals("(21)"));

        internal.performClick();
        idle();
        DirectoryFragment root = frag(files.getChildFragmentManager(), DirectoryFragment.class);
        RecyclerView list = root.getView().findViewById(R.id.ka);
        waitUntil("root listed", () -> list.getAdapter().getItemCount() > 0);
        List<?> rows = ((BaseRecyclerAdapter<?>) list.getAdapter()).getItems2();
        assertTrue(rows.get(0) instanceof FolderItem);
        assertEquals(readme.getAbsolutePath(), ((TransferItem) rows.get(rows.size() - 1)).getId());
        row(list, "readme.txt").performClick();
        row(list, "DCIM").performClick();
        idle();
        DirectoryFragment dcim = (DirectoryFragment) files.getChildFragmentManager().getFragments().get(files.getChildFragmentManager().getFragments().size() - 1);
        RecyclerView inner = dcim.getView().findViewById(R.id.ka);
        waitUntil("DCIM listed", () -> inner.getAdapter().getItemCount() == 1);
        ViewGroup crumbs = dcim.getView().findViewById(R.id.c6);
        assertEquals("DCIM", text(crumbs.getChildAt(crumbs.getChildCount() - 1), R.id.i9));
        rowAt(inner, 0).findViewById(R.id.c4).performClick();
        idle();
        assertEquals(7, TaskManager.getInstance().findFolderById(photo.getParent()).getType());
        picker.onBackPressed();
        idle();
        assertFalse(picker.isFinishing());
        assertTrue(root.isVisible());
        assertTrue(((CheckBox) row(list, "readme.txt").findViewById(R.id.c4)).isChecked());
        root.getView().findViewById(R.id.fh).performClick();
        idle();

        rowAt(files.getView().<RecyclerView>findViewById(R.id.ka), 1).performClick();
        idle();
        DocListFragment docs = frag(files.getChildFragmentManager(), DocListFragment.class);
        RecyclerView drv = docs.getView().findViewById(R.id.kb);
        waitUntil("docs", () -> drv.getAdapter().getItemCount() == 23);
        List<?> items = ((BaseRecyclerAdapter<?>) drv.getAdapter()).getItems2();
        assertEquals("WORD", ((SectionHeader) items.get(0)).title);
        assertEquals(12, ((SectionHeader) items.get(0)).count);
        assertEquals("EXCEL", ((SectionHeader) items.get(13)).title);
        rowAt(drv, 1).performClick();
        idle();
        drv.scrollBy(0, 300);
        idle();
        ViewGroup frame = (ViewGroup) drv.getParent();
        assertTrue(shows(frame.getChildAt(frame.getChildCount() - 1), "WORD"));
        // the EXCEL header, scrolled half under the sticky WORD header, pushes it up by the overlap
        View sticky = frame.getChildAt(frame.getChildCount() - 1);
        ((LinearLayoutManager) drv.getLayoutManager()).scrollToPositionWithOffset(13, sticky.getHeight() / 2);
        idle();
        View excel = drv.getLayoutManager().findViewByPosition(13);
        assertEquals(sticky.getHeight() / 2, excel.getTop());
        assertTrue(shows(sticky, "WORD"));
        assertEquals(excel.getTop() - sticky.getHeight(), sticky.getTranslationY(), 0.5f);
        assertTrue(TaskManager.getInstance().containsId(new File(sheet.getParent(), "w0.docx").getAbsolutePath()));
        assertEquals(3, TaskManager.getInstance().getItems().size());
    }

    /** The basket: count on the bar, TaskDialog with total size, remove one, clear all; tabs follow. */
    @Test
    public void basketListsTotalsRemovesAndClears() {
        installApp("com.example.notes", "Notes", 1000);
        file("Android/obb/com.example.notes/main.obb", 5000);
        File clip = media(VIDEO, "Movies/clip.mp4", 400, "video/mp4", 1000, null);
        FileSelectActivity picker = openPicker();
        RecyclerView grid = frag(picker.getSupportFragmentManager(), ImageListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("apps", () -> grid.getAdapter().getItemCount() > 0);
        row(grid, "Notes").performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly).performClick();
        page(picker, 2);
        RecyclerView videos = frag(picker.getSupportFragmentManager(), FileListFragment2.class).getView().findViewById(R.id.kb);
        waitUntil("videos", () -> videos.getAdapter().getItemCount() == 1);
        rowAt(videos, 0).performClick();
        idle();
        TextView bar = picker.findViewById(R.id.lw);
        assertEquals(picker.getString(R.string.e, 3), bar.getText().toString());

        bar.performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.kb);
        waitUntil("total", () -> text(sheet.findViewById(R.id.ge), R.id.ge).equals(picker.getString(R.string.c, SizeFormatter.format(6400), 3)));
        row(rows, "clip.mp4").findViewById(R.id.dd).performClick();
        idle();
        assertFalse(TaskManager.getInstance().containsId(clip.getAbsolutePath()));
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(picker.getString(R.string.e, 2), bar.getText().toString());
        assertFalse(((CheckBox) rowAt(videos, 0).findViewById(R.id.c4)).isChecked());
        waitUntil("new total", () -> text(sheet.findViewById(R.id.ge), R.id.ge).equals(picker.getString(R.string.c, SizeFormatter.format(6000), 2)));

        sheet.findViewById(R.id.c_).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertTrue(TaskManager.getInstance().getItems().isEmpty());
        assertFalse(((CheckBox) row(grid, "Notes").findViewById(R.id.ls)).isChecked());
        assertFalse(picker.findViewById(R.id.lx).isEnabled());
    }

    /** Search from the picker: case-insensitive matches over the six sources; picks join the basket. */
    @Test
    public void searchFindsAllKindsAndPicksJoinTheBasket() {
        installApp("com.example.party", "Party Planner", 100);
        installApp("com.example.maps", "Maps", 100);
        apkFile("Download/party-game.apk");
        File clip = media(VIDEO, "Movies/PARTY clip.mp4", 100, "video/mp4", 1000, null);
        media(AUDIO, "Music/party song.mp3", 100, "audio/mpeg", 1000, "DJ");
        media(IMAGE, "DCIM/Party.jpg", 100, "image/jpeg", 0, null);
        media(OTHER, "Documents/party.docx", 100, "application/msword", 0, null);
        media(OTHER, "Documents/other.docx", 100, "application/msword", 0, null);
        FileSelectActivity picker = openPicker();
        picker.findViewById(R.id.file_select_search).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        waitUntil("sources", () -> search.allItems.size() == 9);
        assertEquals(View.GONE, search.findViewById(R.id.e3).getVisibility());
        search.searchEdit.setText("pArTy");
        waitUntil("results", () -> search.countText.getText().toString().equals("(6)"));
        List<String> names = new ArrayList<>();
        for (TransferItem item : search.adapter.getItems2()) names.add(item.getName().toString());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Party Planner", "party-game.apk",
                "PARTY clip.mp4", "party song.mp3", "Party.jpg", "party.docx")));
        row(search.<RecyclerView>findViewById(R.id.kb), "PARTY clip.mp4").performClick();
        idle();
        assertTrue(TaskManager.getInstance().containsId(clip.getAbsolutePath()));
        assertEquals(picker.getString(R.string.e, 1), text(picker.getWindow().getDecorView(), R.id.lw));
        assertEquals(picker.getString(R.string.e, 1), text(search.getWindow().getDecorView(), R.id.lw));

        search.searchEdit.setText("");
        idle();
        assertEquals(0, search.adapter.getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.e3).getVisibility());
    }

    /** Send stays off with an empty basket; with picks it goes on to the connection check, or to VPN settings. */
    @Test
    public void sendGoesToConnectionCheckOrVpnSettings() throws Exception {
        File clip = media(VIDEO, "Movies/clip.mp4", 400, "video/mp4", 1000, null);
        FileSelectActivity picker = openPicker();
        View send = picker.findViewById(R.id.lx);
        assertFalse(send.isEnabled());
        page(picker, 2);
        RecyclerView videos = frag(picker.getSupportFragmentManager(), FileListFragment2.class).getView().findViewById(R.id.kb);
        waitUntil("videos", () -> videos.getAdapter().getItemCount() == 1);
        rowAt(videos, 0).performClick();
        idle();
        assertTrue(send.isEnabled());

        // the device is on Wi-Fi with an address (127.0.0.1 from its DHCP lease), no VPN up
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        vpn(picker, false);
        send.performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ConnectionCheckActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("code", 0));
        assertTrue(TaskManager.getInstance().containsId(clip.getAbsolutePath()));

        vpn(picker, true);
        send.performClick();
        assertEquals("android.net.vpn.SETTINGS", shadowOf(picker).getNextStartedActivity().getAction());
    }

    static Object find(RecyclerView rv, File f) {
        for (Object o : ((BaseRecyclerAdapter<?>) rv.getAdapter()).getItems2()) {
            if (o instanceof TransferItem && f.getAbsolutePath().equals(((TransferItem) o).getId())) return o;
        }
        throw new AssertionError("not listed: " + f);
    }

    /**
     * What the device reports about a VPN. VpnWarningDialog reads it from the network interfaces,
     * which under Robolectric are the host's (java.net is not shadowed), so the test sets the answer.
     */
    static void vpn(FileSelectActivity picker, boolean on) throws Exception {
        Field f = FileSelectActivity.class.getDeclaredField("vpnWarningDialog");
        f.setAccessible(true);
        f.set(picker, new VpnWarningDialog(picker) {
            @Override
            public boolean isVpnActive() {
                return on;
            }
        });
    }
}
