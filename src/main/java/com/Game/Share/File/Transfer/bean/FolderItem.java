package com.Game.Share.File.Transfer.bean;

import java.io.File;
import java.util.List;

import app.transfer.TransferItem;

/**
 * A folder picked or shown as a group: path, its kind in type (3 video, 4 music, 5 image, 7 a
 * storage folder), its files in children and their paths in paths. expanded tells whether the
 * list shows the children under the folder row.
 */
public class FolderItem implements TransferItem {
    public String path;
    public String name;
    public int type;
    public boolean expanded;
    public List<FileItem> children;
    public List<String> paths;

    public String getPath() {
        return path;
    }

    @Override
    public String getId() {
        return path;
    }

    @Override
    public CharSequence getName() {
        if (name != null) return name;
        return path != null ? new File(path).getName() : null;
    }

    @Override
    public int getType() {
        return type;
    }

    /** The total length of the listed files. */
    @Override
    public long getSize() {
        long size = 0;
        if (children != null) {
            for (FileItem item : children) {
                size += item.getSize();
            }
        }
        return size;
    }
}
