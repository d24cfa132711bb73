package com.Game.Share.File.Transfer.bean;

import android.os.Environment;

import java.io.File;
import java.util.HashSet;

import app.transfer.TransferItem;
import xyz.alsanex.sharesdk.task.FileEntry;

/**
 * An app or APK picked for sending. InstalledAppLoader sets label, sourceDir, packageName and
 * entries (base and split APKs); the history lists set name, path, size and modifiedTime, the
 * parts of an app in splitFiles or children, and a preview in thumbPath, thumbnail or detail.
 * getName, getPath and getSize read whichever was set.
 */
public class FileInfo implements TransferItem {
    public CharSequence label;
    public String name;
    public String sourceDir;
    public String path;
    public String packageName;
    public long size;
    public long modifiedTime;
    public HashSet<FileEntry> entries;
    public HashSet<FileEntry> splitFiles;
    public HashSet<FileEntry> children;
    public String thumbPath;
    public String thumbnail;
    public String detail;

    public String getPath() {
        return path != null ? path : sourceDir;
    }

    @Override
    public String getId() {
        return getPath();
    }

    @Override
    public CharSequence getName() {
        return name != null ? name : label;
    }

    @Override
    public int getType() {
        return 0;
    }

    /** The set size, else the sum of the parts, else the length of the file at the path. */
    @Override
    public long getSize() {
        if (size > 0) return size;
        HashSet<FileEntry> parts = getParts();
        if (parts != null && !parts.isEmpty()) {
            long total = 0;
            for (FileEntry entry : parts) {
                total += entry.size;
            }
            return total;
        }
        return getPath() != null ? new File(getPath()).length() : 0;
    }

    /** The files that make up the app: entries, splitFiles or children, whichever was set. */
    public HashSet<FileEntry> getParts() {
        if (entries != null) return entries;
        if (splitFiles != null) return splitFiles;
        return children;
    }

    /**
     * The app's data folder on storage (Android/obb/packageName) when it has one, else null; an
     * app with data is offered with it through FileSelectDialog.
     */
    public String getDataPath() {
        if (packageName == null) return null;
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        return dir.exists() ? dir.getAbsolutePath() : null;
    }

    /** The APK files in the folder of the given APK (base.apk and its splits), or null. */
    public static HashSet<FileEntry> getSplitFiles(String apkPath) {
        if (apkPath == null) return null;
        File[] files = new File(apkPath).getParentFile() != null ? new File(apkPath).getParentFile().listFiles() : null;
        if (files == null) return null;
        HashSet<FileEntry> result = new HashSet<>();
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")) {
                result.add(new FileEntry(f.getAbsolutePath(), f.length(), f.getName()));
            }
        }
        return result;
    }

    /** The files directly inside the given folder, or null when it cannot be listed. */
    public static HashSet<FileEntry> listChildren(String dirPath) {
        if (dirPath == null) return null;
        File[] files = new File(dirPath).listFiles();
        if (files == null) return null;
        HashSet<FileEntry> result = new HashSet<>();
        for (File f : files) {
            result.add(new FileEntry(f.getAbsolutePath(), f.length(), f.getName()));
        }
        return result;
    }
}
