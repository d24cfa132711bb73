package app.transfer;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.bean.FileInfo;
import com.Game.Share.File.Transfer.bean.FileItem;
import com.Game.Share.File.Transfer.bean.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** File kinds by extension, and the sorting and folder grouping of picked-file lists. */
public class FileTypeUtil {
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4", "mkv", "avi", "3gp", "3gpp", "mov", "wmv", "flv", "webm", "m4v", "ts", "mpg", "mpeg", "rm", "rmvb", "asf"));
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList(
            "mp3", "wav", "aac", "flac", "ogg", "oga", "m4a", "wma", "amr", "opus", "mid", "midi", "ape", "awb"));
    private static final Set<String> IMAGE = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "wbmp"));
    private static final Set<String> DOCUMENT = new HashSet<>(Arrays.asList(
            "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "wps", "csv",
            "epub", "mobi", "umd", "ebk", "chm", "azw", "azw3", "fb2"));
    private static final Set<String> ARCHIVE = new HashSet<>(Arrays.asList(
            "zip", "apk", "rar", "7z", "iso", "tar", "gz", "tgz", "bz2", "xz"));

    static String extension(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
    }

    public static boolean isApk(String path) {
        return "apk".equals(extension(path));
    }

    public static boolean isImage(String path) {
        return IMAGE.contains(extension(path));
    }

    public static boolean isVideo(String path) {
        return VIDEO.contains(extension(path));
    }

    public static boolean isAudio(String path) {
        return AUDIO.contains(extension(path));
    }

    /** Office files, text and e-books. */
    public static boolean isDocument(String path) {
        return DOCUMENT.contains(extension(path));
    }

    public static boolean isArchive(String path) {
        return ARCHIVE.contains(extension(path));
    }

    /** Counts a file of no known kind, by extension. */
    public static void recordUnknown(String path) {
        String ext = extension(path);
        Analytics.logEvent("Transfer_Type", "Type_Other_" + (ext.isEmpty() ? "none" : ext));
    }

    /** Sort orders of sortItems. */
    public static final int BY_DATE = 1;
    public static final int BY_NAME = 2;
    public static final int BY_SIZE = 3;

    /** Sorts in place, ascending: by date (1), by name (2) or by size (3). A null list is left alone. */
    public static void sortItems(int order, List<? extends TransferItem> list) {
        sortItems(order, list, false);
    }

    /** As sortItems(order, list), descending (newest, Z first, largest) when descending is true. */
    public static void sortItems(int order, List<? extends TransferItem> list, boolean descending) {
        if (list == null || list.size() < 2) return;
        Comparator<TransferItem> comparator;
        if (order == BY_DATE) {
            comparator = new Comparator<TransferItem>() {
                @Override
                public int compare(TransferItem a, TransferItem b) {
                    return Long.compare(modifiedTime(a), modifiedTime(b));
                }
            };
        } else if (order == BY_SIZE) {
            comparator = new Comparator<TransferItem>() {
                @Override
                public int compare(TransferItem a, TransferItem b) {
                    return Long.compare(a.getSize(), b.getSize());
                }
            };
        } else {
            comparator = new Comparator<TransferItem>() {
                @Override
                public int compare(TransferItem a, TransferItem b) {
                    CharSequence x = a.getName();
                    CharSequence y = b.getName();
                    return String.CASE_INSENSITIVE_ORDER.compare(x == null ? "" : x.toString(), y == null ? "" : y.toString());
                }
            };
        }
        Collections.sort(list, descending ? Collections.reverseOrder(comparator) : comparator);
    }

    private static long modifiedTime(TransferItem item) {
        if (item instanceof FileInfo && ((FileInfo) item).modifiedTime > 0) return ((FileInfo) item).modifiedTime;
        String path = null;
        if (item instanceof FileItem) path = ((FileItem) item).getPath();
        else if (item instanceof FolderItem) path = ((FolderItem) item).getPath();
        else if (item instanceof FileInfo) path = ((FileInfo) item).getPath();
        return path == null ? 0 : new File(path).lastModified();
    }

    /**
     * The files grouped by the folder they are in, one FolderItem per folder (path, name, children,
     * paths), in the order the folders first appear. A null list gives an empty one.
     */
    public static List<FolderItem> groupByFolder(List<FileItem> items) {
        Map<String, FolderItem> folders = new LinkedHashMap<>();
        if (items != null) {
            for (FileItem item : items) {
                String path = item.getPath();
                String parent = path == null ? "" : new File(path).getParent();
                if (parent == null) parent = "";
                FolderItem folder = folders.get(parent);
                if (folder == null) {
                    folder = new FolderItem();
                    folder.path = parent;
                    folder.name = new File(parent).getName();
                    folder.type = item.getType();
                    folder.children = new ArrayList<>();
                    folder.paths = new ArrayList<>();
                    folders.put(parent, folder);
                }
                folder.children.add(item);
                folder.paths.add(path);
            }
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * Paths of the files and folders on shared storage whose name contains the query (media store);
     * null if it cannot be read. SearchActivity drops the ones gone from disk and lists folders as such.
     */
    public static ArrayList<String> findFilePaths(String query) {
        if (query == null || query.isEmpty()) return null;
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.MediaColumns.DATA};
        String like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(uri, projection,
                    MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? ESCAPE '\\'", new String[]{like}, null);
            if (cursor == null) return null;
            ArrayList<String> paths = new ArrayList<>();
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null) paths.add(path);
            }
            return paths;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Bytes in a picked folder: its listed paths (files or folders), else the whole folder. */
    public static long calculateSize(FolderItem folder) {
        if (folder == null) return 0;
        if (folder.paths == null) return folder.path == null ? 0 : SizeFormatter.getFolderSize(folder.path);
        long size = 0;
        for (String path : folder.paths) {
            size += SizeFormatter.getFolderSize(path);
        }
        return size;
    }
}
