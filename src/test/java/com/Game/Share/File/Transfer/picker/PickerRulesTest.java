package com.Game.Share.File.Transfer.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SearchActivity;
import com.Game.Share.File.Transfer.adapter.BaseRecyclerAdapter;
import com.Game.Share.File.Transfer.bean.FolderItem;
import com.Game.Share.File.Transfer.bean.SectionHeader;
import com.Game.Share.File.Transfer.fragment.AppListFragment;
import com.Game.Share.File.Transfer.fragment.AudioTabFragment;
import com.Game.Share.File.Transfer.fragment.DirectoryFragment;
import com.Game.Share.File.Transfer.fragment.DocListFragment;
import com.Game.Share.File.Transfer.fragment.FileListFragment;
import com.Game.Share.File.Transfer.fragment.FileListFragment2;
import com.Game.Share.File.Transfer.fragment.FileListFragment3;
import com.Game.Share.File.Transfer.fragment.FileSelectFragment;
import com.Game.Share.File.Transfer.fragment.ImageListFragment;
import com.Game.Share.File.Transfer.fragment.TabHostFragment;
import com.Game.Share.File.Transfer.view.TabGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import app.transfer.FileCache;
import app.transfer.TaskManager;
import app.transfer.TransferItem;

/** The rules the picker's jobs rest on, grouped. */
public class PickerRulesTest extends PickerHarness {

    static CheckBox box(View row, int id) {
        return (CheckBox) row.findViewById(id);
    }

    /** A whole folder is one pick; unticking one of its files drops the folder (videos) or keeps the rest (music). */
    @Test
    public void folderPicksAndUntickingOneFile() {
        File clip = media(VIDEO, "Movies/clip.mp4", 400, "video/mp4", 1000, null);
        media(VIDEO, "Movies/trip.mp4", 500, "video/mp4", 1000, null);
        File song = media(AUDIO, "Music/a.mp3", 600, "audio/mpeg", 1000, "X");
        File other = media(AUDIO, "Music/b.mp3", 700, "audio/mpeg", 1000, "X");
        FileSelectActivity picker = openPicker();
        TaskManager tm = TaskManager.getInstance();

        page(picker, 2);
        TabHostFragment videos = frag(picker.getSupportFragmentManager(), TabHostFragment.class);
        FileListFragment2 flatFrag = frag(videos.getChildFragmentManager(), FileListFragment2.class);
        RecyclerView flat = flatFrag.getView().findViewById(R.id.kb);
        waitUntil("videos", () -> flat.getAdapter().getItemCount() == 2);
        byFolder(videos.getView().findViewById(R.id.nt), FileCache::get);
        idle();
        RecyclerView byFolder = frag(videos.getChildFragmentManager(), FileListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("video folder", () -> byFolder.getAdapter().getItemCount() == 1);
        rowAt(byFolder, 0).performClick();
        box(rowAt(byFolder, 0), R.id.ls).performClick();
        idle();
        assertEquals(1, tm.getItems().size());
        assertTrue(box(row(byFolder, "trip.mp4"), R.id.c4).isChecked());
        box(row(byFolder, "clip.mp4"), R.id.c4).performClick();
        idle();
        assertTrue(tm.getItems().isEmpty());
        assertFalse(box(rowAt(byFolder, 0), R.id.ls).isChecked());

        page(picker, 3);
        AudioTabFragment music = frag(picker.getSupportFragmentManager(), AudioTabFragment.class);
        RecyclerView songs = frag(music.getChildFragmentManager(), FileListFragment3.class).getView().findViewById(R.id.kb);
        waitUntil("music", () -> songs.getAdapter().getItemCount() == 2);
        byFolder(music.getView().findViewById(R.id.nt), FileCache::getCachedList);
        idle();
        RecyclerView albums = frag(music.getChildFragmentManager(), AppListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("music folder", () -> albums.getAdapter().getItemCount() == 1);
        box(rowAt(albums, 0), R.id.ls).performClick();
        idle();
        rowAt(albums, 0).performClick();
        idle();
        assertEquals(3, albums.getAdapter().getItemCount());
        box(row(albums, "a.mp3"), R.id.ls).performClick();
        idle();
        assertNull(tm.findFolder(song.getParent(), 4));
        assertFalse(tm.containsId(song.getAbsolutePath()));
        assertTrue(tm.containsId(other.getAbsolutePath()));
        assertFalse(box(rowAt(albums, 0), R.id.ls).isChecked());
    }

    /** Flat lists show a folder pick as all its files ticked; their select-all and row boxes undo it by their rules. */
    @Test
    public void flatListsHonourFolderPicks() {
        File a = media(IMAGE, "DCIM/Camera/a.jpg", 100, "image/jpeg", 0, null);
        media(IMAGE, "DCIM/Camera/b.jpg", 100, "image/jpeg", 0, null);
        File song = media(AUDIO, "Music/a.mp3", 600, "audio/mpeg", 1000, "X");
        File other = media(AUDIO, "Music/b.mp3", 700, "audio/mpeg", 1000, "X");
        FileSelectActivity picker = openPicker();
        TaskManager tm = TaskManager.getInstance();

        page(picker, 3);
        AudioTabFragment music = frag(picker.getSupportFragmentManager(), AudioTabFragment.class);
        TabGroup musicTabs = music.getView().findViewById(R.id.nt);
        byFolder(musicTabs, FileCache::getCachedList);
        idle();
        RecyclerView albums = frag(music.getChildFragmentManager(), AppListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("music folder", () -> albums.getAdapter().getItemCount() == 1);
        box(rowAt(albums, 0), R.id.ls).performClick();
        idle();
        musicTabs.getChildAt(0).performClick();
        idle();
        FileListFragment3 flatMusic = frag(music.getChildFragmentManager(), FileListFragment3.class);
        RecyclerView songs = flatMusic.getView().findViewById(R.id.kb);
        waitUntil("music", () -> songs.getAdapter().getItemCount() == 2);
        assertTrue(box(row(songs, "b.mp3"), R.id.ls).isChecked());
        assertTrue(((CheckBox) flatMusic.getView().findViewById(R.id.ls)).isChecked());
        box(row(songs, "a.mp3"), R.id.ls).performClick();
        idle();
        assertEquals(1, tm.getItems().size());
        assertTrue(tm.containsId(other.getAbsolutePath()));
        assertFalse(((CheckBox) flatMusic.getView().findViewById(R.id.ls)).isChecked());
        tm.clear();

        page(picker, 1);
        com.Game.Share.File.Transfer.fragment.FileSelectTabFragment images = frag(picker.getSupportFragmentManager(),
                com.Game.Share.File.Transfer.fragment.FileSelectTabFragment.class);
        TabGroup imageTabs = images.getView().findViewById(R.id.nt);
        byFolder(imageTabs, FileCache::getCache);
        idle();
        RecyclerView folders = frag(images.getChildFragmentManager(), com.Game.Share.File.Transfer.fragment.FileGridFragment.class)
                .getView().findViewById(R.id.kb);
        waitUntil("image folder", () -> folders.getAdapter().getItemCount() == 1);
        box(rowAt(folders, 0), R.id.ls).performClick();
        idle();
        imageTabs.getChildAt(0).performClick();
        idle();
        com.Game.Share.File.Transfer.fragment.AppListFragment2 grid = frag(images.getChildFragmentManager(),
                com.Game.Share.File.Transfer.fragment.AppListFragment2.class);
        waitUntil("images", () -> text(grid.getView(), R.id.ct).equals("(2)"));
        CheckBox all = grid.getView().findViewById(R.id.ls);
        assertTrue(all.isChecked());
        assertTrue(box(rowAt(grid.getView().findViewById(R.id.kb), 0), R.id.ls).isChecked());
        all.performClick();
        idle();
        assertTrue(tm.getItems().isEmpty());
        all.performClick();
        idle();
        assertEquals(2, tm.getItems().size());
        assertTrue(tm.containsId(a.getAbsolutePath()));
        assertNull(tm.findFolder(a.getParent(), 5));
    }

    /** Select-all boxes pick a whole list and follow the basket when it changes elsewhere. */
    @Test
    public void selectAllFollowsTheBasket() {
        installApp("com.example.a", "Alpha", 10);
        installApp("com.example.b", "Beta", 20);
        FileSelectActivity picker = openPicker();
        ImageListFragment apps = frag(picker.getSupportFragmentManager(), ImageListFragment.class);
        RecyclerView grid = apps.getView().findViewById(R.id.kb);
        waitUntil("apps", () -> grid.getAdapter().getItemCount() >= 2);
        CheckBox all = apps.getView().findViewById(R.id.ls);
        all.performClick();
        idle();
        assertEquals(grid.getAdapter().getItemCount(), TaskManager.getInstance().getItems().size());
        box(row(grid, "Beta"), R.id.ls).performClick();
        idle();
        assertFalse(all.isChecked());
        box(row(grid, "Beta"), R.id.ls).performClick();
        idle();
        assertTrue(all.isChecked());
        picker.findViewById(R.id.lw).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.c_).performClick();
        idle();
        assertFalse(all.isChecked());
        assertFalse(box(row(grid, "Alpha"), R.id.ls).isChecked());
    }

    /** An app's data folder rides with it only when confirmed; closing the dialog keeps just the app. */
    @Test
    public void appDataDialogKeepsDataOnlyWhenConfirmed() {
        File apk = installApp("com.example.notes", "Notes", 1000);
        File data = file("Android/obb/com.example.notes/main.obb", 5000).getParentFile();
        FileSelectActivity picker = openPicker();
        RecyclerView grid = frag(picker.getSupportFragmentManager(), ImageListFragment.class).getView().findViewById(R.id.kb);
        waitUntil("apps", () -> grid.getAdapter().getItemCount() > 0);
        row(grid, "Notes").performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TaskManager.getInstance().containsId(data.getAbsolutePath()));
        dialog.findViewById(R.id.d7).performClick();
        assertFalse(TaskManager.getInstance().containsId(data.getAbsolutePath()));
        dialog.findViewById(R.id.d7).performClick();
        dialog.findViewById(R.id.cd).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(TaskManager.getInstance().containsId(apk.getAbsolutePath()));
        assertFalse(TaskManager.getInstance().containsId(data.getAbsolutePath()));
    }

    /** Breadcrumbs pop to the tapped level; back walks folders on the files tab and leaves elsewhere. */
    @Test
    public void breadcrumbsAndBack() {
        file("DCIM/Camera/p.jpg", 10);
        FileSelectActivity picker = openPicker();
        page(picker, 4);
        FileSelectFragment files = frag(picker.getSupportFragmentManager(), FileSelectFragment.class);
        rowAt(files.getView().<RecyclerView>findViewById(R.id.ka), 0).performClick();
        idle();
        DirectoryFragment root = frag(files.getChildFragmentManager(), DirectoryFragment.class);
        RecyclerView list = root.getView().findViewById(R.id.ka);
        waitUntil("root", () -> list.getAdapter().getItemCount() > 0);
        row(list, "DCIM").performClick();
        idle();
        DirectoryFragment dcim = top(files);
        waitUntil("DCIM", () -> ((RecyclerView) dcim.getView().findViewById(R.id.ka)).getAdapter().getItemCount() == 1);
        row(dcim.getView().findViewById(R.id.ka), "Camera").performClick();
        idle();
        DirectoryFragment camera = top(files);
        ViewGroup crumbs = camera.getView().findViewById(R.id.c6);
        assertEquals(4, crumbs.getChildCount());
        crumbs.getChildAt(2).performClick();
        idle();
        assertSame(dcim, top(files));
        assertTrue(dcim.isVisible());
        ((ViewGroup) dcim.getView().findViewById(R.id.c6)).getChildAt(1).performClick();
        idle();
        assertSame(root, top(files));
        picker.onBackPressed();
        idle();
        assertFalse(picker.isFinishing());
        assertNull(frag(files.getChildFragmentManager(), DirectoryFragment.class));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    static DirectoryFragment top(FileSelectFragment files) {
        List<androidx.fragment.app.Fragment> all = files.getChildFragmentManager().getFragments();
        return (DirectoryFragment) all.get(all.size() - 1);
    }

    /** E-books and archives get a header per extension; files over 50 MB come unheaded, largest first. */
    @Test
    public void documentCategories() {
        media(OTHER, "Books/a.pdf", 10, "application/pdf", 0, null);
        media(OTHER, "Books/b.txt", 10, "text/plain", 0, null);
        media(OTHER, "Books/c.epub", 10, "application/epub+zip", 0, null);
        media(OTHER, "Download/d.zip", 10, "application/zip", 0, null);
        File big = bigFile("Movies/raw.mkv", 80L << 20);
        File bigger = bigFile("Download/disk.iso", 120L << 20);
        bigFile("Download/small.bin", 40L << 20);
        FileSelectActivity picker = openPicker();
        page(picker, 4);
        FileSelectFragment files = frag(picker.getSupportFragmentManager(), FileSelectFragment.class);
        RecyclerView cats = files.getView().findViewById(R.id.ka);
        waitUntil("counts", () -> text(rowAt(cats, 2), R.id.ct).equals("(3)") && text(rowAt(cats, 3), R.id.ct).equals("(2)")
                && text(rowAt(cats, 4), R.id.ct).equals("(2)"));
        assertEquals(3, picker.getCategoryCount(2));
        assertEquals("[TXT, a, PDF, a, EPUB, a]", shape(open(files, 2)));
        assertEquals("[ZIP, a, ISO, a]", shape(open(files, 3)));
        List<?> large = open(files, 4);
        assertEquals(2, large.size());
        assertEquals(bigger.getAbsolutePath(), ((TransferItem) large.get(0)).getId());
        assertEquals(big.getAbsolutePath(), ((TransferItem) large.get(1)).getId());
    }

    List<?> open(FileSelectFragment files, int category) {
        rowAt(files.getView().<RecyclerView>findViewById(R.id.ka), category).performClick();
        idle();
        DocListFragment docs = frag(files.getChildFragmentManager(), DocListFragment.class);
        RecyclerView rv = docs.getView().findViewById(R.id.kb);
        waitUntil("documents", () -> rv.getAdapter().getItemCount() > 0);
        List<?> items = ((BaseRecyclerAdapter<?>) rv.getAdapter()).getItems2();
        docs.getView().findViewById(R.id.fh).performClick();
        idle();
        return items;
    }

    static String shape(List<?> items) {
        StringBuilder b = new StringBuilder("[");
        for (Object o : items) b.append(b.length() > 1 ? ", " : "").append(o instanceof SectionHeader ? ((SectionHeader) o).title : "a");
        return b.append("]").toString();
    }

    /**
     * Search typed before its six sources have loaded runs once they have; it also finds files and folders outside
     * the six lists by name; select-all takes just the results; cleared, it shows the empty view.
     */
    @Test
    public void searchExtraPathsFoldersAndSelectAll() {
        File notes = media(OTHER, "Notes/trip notes.txt", 10, "text/plain", 0, null);
        File dir = folderRow("Trip Photos");
        file("Trip Photos/1.jpg", 10);
        file("Trip Photos/2.jpg", 10);
        File clip = media(VIDEO, "Movies/trip.mp4", 10, "video/mp4", 1000, null);
        File kept = media(VIDEO, "Movies/home.mp4", 10, "video/mp4", 1000, null);
        TaskManager.getInstance().add(item(kept));
        idle();
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).create();
        SearchActivity search = screen.get();
        search.searchEdit.setText("TRIP");
        screen.start().postCreate(null).resume().visible();
        waitUntil("results", () -> search.countText.getText().toString().equals("(3)"));
        FolderItem folder = null;
        for (TransferItem t : search.adapter.getItems2()) if (t instanceof FolderItem) folder = (FolderItem) t;
        assertNotNull(folder);
        assertEquals(dir.getAbsolutePath(), folder.getId());
        assertEquals(7, folder.getType());
        assertEquals(2, folder.children.size());
        search.selectAllBox.performClick();
        idle();
        TaskManager tm = TaskManager.getInstance();
        assertEquals(4, tm.getItems().size());
        assertTrue(tm.containsFolder(folder, 7));
        assertTrue(tm.containsId(notes.getAbsolutePath()) && tm.containsId(clip.getAbsolutePath()));
        search.selectAllBox.performClick();
        idle();
        assertEquals(1, tm.getItems().size());
        assertTrue(tm.containsId(kept.getAbsolutePath()));
        search.searchEdit.setText("nothing like it");
        waitUntil("none", () -> search.countText.getText().toString().equals("(0)"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.e3).getVisibility());
        search.searchEdit.setText("");
        idle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.e3).getVisibility());
    }

    static com.Game.Share.File.Transfer.bean.FileItem item(File f) {
        com.Game.Share.File.Transfer.bean.FileItem i = new com.Game.Share.File.Transfer.bean.FileItem();
        i.file = f;
        return i;
    }
}
