/*
 * Chooses and prepares the folders that received files are written to. initDirs creates the
 * inShare folder on external storage, moving an older Transfer folder into it when it can, along
 * with six per-type subfolders. getStorageDir picks between inShare and an app-specific folder on
 * a removable SD card according to the integer "storage" preference, which checkAndSwitchStorage
 * rewrites based on free space. The per-type getters build their paths under whichever folder
 * getStorageDir picks, and the last methods test where a path lies.
 */
package app.transfer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

import xyz.alsanex.sharesdk.App2;

public class StoragePaths {

    /**
     * Set to true only after initDirs has renamed the old folder, or through setMigrated; it lives
     * in memory, so it starts false in each process.
     */
    private static boolean migrated = false;

    public static void initDirs() {
        File inShareDir = new File(getInShareDir());
        // Migration is tried only when inShare is missing, so an existing inShare folder is never
        // merged with an old Transfer folder.
        if (!inShareDir.exists()) {
            File oldDir = new File(Environment.getExternalStorageDirectory(), "Transfer");
            if (oldDir.exists()) {
                if (oldDir.renameTo(inShareDir)) {
                    // Both paths are handed to the media scanner so it can update its records for
                    // the old and the new location.
                    MediaScannerConnection.scanFile(App2.getContext(), new String[]{oldDir.getAbsolutePath()}, null, null);
                    MediaScannerConnection.scanFile(App2.getContext(), new String[]{inShareDir.getAbsolutePath()}, null, null);
                    migrated = true;
                }
            }
        }
        // Also reached when the rename failed or there was no old folder; mkdir creates only the
        // last level of the path.
        if (!inShareDir.exists()) inShareDir.mkdir();
        File subDir;
        // Subfolders are created under inShare only; when getStorageDir returns the SD card
        // folder, the per-type getters point below that folder instead, and this method does not
        // create them there.
        subDir = new File(inShareDir, "video");
        if (!subDir.exists()) {
            subDir.mkdir();
        }

        subDir = new File(inShareDir, "audio");
        if (!subDir.exists()) {
            subDir.mkdir();
        }

        subDir = new File(inShareDir, "image");
        if (!subDir.exists()) {
            subDir.mkdir();
        }

        subDir = new File(inShareDir, "app");
        if (!subDir.exists()) {
            subDir.mkdir();
        }

        subDir = new File(inShareDir, "documents");
        if (!subDir.exists()) {
            subDir.mkdir();
        }

        subDir = new File(inShareDir, "files");
        if (!subDir.exists()) {
            subDir.mkdir();
        }
    }

    public static boolean isMigrated() {
        return migrated;
    }

    public static void setMigrated(boolean migrated) {
        StoragePaths.migrated = migrated;
    }

    public static String getStorageDir() {
        // The value 1 selects the SD card. The default 0, any other value, and 1 with no SD card
        // folder found all fall back to inShare.
        boolean external = PrefsHelper.getInt("storage", 0) == 1;
        if (external) {
            String sdCardDir = getSdCardDir();
            if (sdCardDir != null) {
                return sdCardDir;
            }
        }
        return getInShareDir();
    }

    /**
     * Returns the app's own files folder on the SD card, not the card root: the first entry from
     * getExternalFilesDirs whose path contains the root reported by StoragePathUtil. Null entries,
     * for unavailable volumes, are skipped; null is returned when there is no root or no match.
     */
    public static String getSdCardDir() {
        String sdCardRoot = StoragePathUtil.getSdCardPath();
        if (sdCardRoot != null) {
            File[] externalStorage = App2.getContext().getExternalFilesDirs(null);
            for (File storage : externalStorage) {
                if (storage != null) {
                    String dir = storage.getAbsolutePath();
                    if (dir.contains(sdCardRoot)) {
                        return dir;
                    }
                }
            }
        }
        return null;
    }

    public static boolean hasSpaceInInternal(long size) {
        String internalStorage = getInShareDir();
        // The comparison is strict, so a size equal to the free space counts as not fitting.
        return size < StoragePathUtil.getAvailableSpace(internalStorage);
    }

    /**
     * Internal storage wins whenever the size fits, and the preference is reset to 0; otherwise
     * the SD card folder is tried and the preference is set to 1. If neither fits, the preference
     * is left as it was and false is returned. For example, 2 GB with 1 GB free inside and 5 GB
     * free on the card stores 1 and returns true.
     */
    public static boolean checkAndSwitchStorage(long size) {
        String internalStorage = getInShareDir();
        boolean checked = false;
        if (size < StoragePathUtil.getAvailableSpace(internalStorage)) {
            PrefsHelper.putInt("storage", 0);
            checked = true;
        } else {
            //切换外置sd
            String sdCardDir = getSdCardDir();
            if (sdCardDir != null && size < StoragePathUtil.getAvailableSpace(sdCardDir)) {
                PrefsHelper.putInt("storage", 1);
                checked = true;
            }
        }
        return checked;
    }

    public static String getInShareDir() {
        return new File(Environment.getExternalStorageDirectory(), "inShare").getAbsolutePath();
    }

    public static String getTransferDir() {
        return new File(Environment.getExternalStorageDirectory(), "Transfer").getAbsolutePath();
    }

    public static String getVideoDir() {
        return new File(getStorageDir(), "video").getAbsolutePath();
    }

    public static String getAudioDir() {
        return new File(getStorageDir(), "audio").getAbsolutePath();
    }

    public static String getImageDir() {
        return new File(getStorageDir(), "image").getAbsolutePath();
    }

    public static String getAppDir() {
        return new File(getStorageDir(), "app").getAbsolutePath();
    }

    public static String getDocumentsDir() {
        return new File(getStorageDir(), "documents").getAbsolutePath();
    }

    public static String getFilesDir() {
        return new File(getStorageDir(), "files").getAbsolutePath();
    }

    /**
     * True when the path's direct parent equals the SD card folder or inShare, compared as exact
     * strings. The path must have a parent component, because getParentFile returns null
     * otherwise.
     */
    public static boolean isInStorageRoot(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        return parent.getAbsolutePath().equals(getSdCardDir()) || parent.getAbsolutePath().equals(getInShareDir());
    }

    public static boolean isScreenshotDir(String path) {
        //外置sd卡
        String sdDir = StoragePathUtil.getSdCardPath();
        // With no SD root, sdDir is null and File uses the child alone, so this candidate becomes
        // /DCIM/Screenshots.
        File screenshotDir = new File(sdDir, "/DCIM/Screenshots");
        if (screenshotDir.getAbsolutePath().equals(path)) {
            return true;
        } else {
            //内置sd卡
            String inSdDir = StoragePathUtil.getInternalPath();
            screenshotDir = new File(inSdDir, "/DCIM/Screenshots");
            if (screenshotDir.getAbsolutePath().equals(path)) return true;
            screenshotDir = new File(inSdDir, "Screenshots");
            if (screenshotDir.getAbsolutePath().equals(path)) return true;
            screenshotDir = new File(inSdDir, "/Pictures/Screenshots");
            if (screenshotDir.getAbsolutePath().equals(path)) return true;
        }
        return false;
    }
}
