package app.transfer;

import android.os.Environment;

import java.io.File;

import xyz.alsanex.sharesdk.App2;

/**
 * Storage roots and free/total space (callers also named it StorageUtils).
 */
public class StoragePathUtil {
    /** Root of the shared internal storage. */
    public static String getInternalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Root of a removable SD card, or null when there is none. */
    public static String getSdCardPath() {
        File[] dirs = App2.getContext().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int index = path.indexOf("/Android/data");
            return index > 0 ? path.substring(0, index) : path;
        }
        return null;
    }

    /** The folder received files go to (the "storage" preference). */
    public static String getStoragePath() {
        return StoragePaths.getStorageDir();
    }

    public static long getAvailableSpace(String path) {
        return path == null ? 0 : new File(path).getUsableSpace();
    }

    public static long getTotalSpace(String path) {
        return path == null ? 0 : new File(path).getTotalSpace();
    }
}
