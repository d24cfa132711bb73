package com.Game.Share.File.Transfer.bean;

import android.net.Uri;

import java.io.File;

import app.transfer.TransferItem;

/**
 * One file picked for sending. The loaders set file and info; images and music carry their kind
 * in category (5, 4), videos in type (3). A file shared into the app starts with uri and name
 * and gets its file once copied.
 */
public class FileItem implements TransferItem {
    public File file;
    public FileItemInfo info;
    public int category;
    public int type;
    public Uri uri;
    public String name;

    public String getPath() {
        return file != null ? file.getAbsolutePath() : null;
    }

    /** The path identifies the item in TaskManager; a shared file not yet copied uses its uri. */
    @Override
    public String getId() {
        String path = getPath();
        return path != null ? path : String.valueOf(uri);
    }

    @Override
    public CharSequence getName() {
        if (name != null) return name;
        return file != null ? file.getName() : null;
    }

    @Override
    public int getType() {
        return type != 0 ? type : category;
    }

    /** The file's length; for an app's data folder (FileSelectDialog), the length of all it holds. */
    @Override
    public long getSize() {
        return file != null ? app.transfer.SizeFormatter.getFolderSize(file) : 0;
    }

    /**
     * Media details from the loaders: mimeType, the MediaStore id and duration (ms) and artist of
     * music and videos; fileInfo is the app whose data folder this item is.
     */
    public static class FileItemInfo {
        public String mimeType = "*/*";
        public int mediaId;
        public long duration;
        public String artist;
        public FileInfo fileInfo;
    }
}
