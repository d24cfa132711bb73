package com.Game.Share.File.Transfer.bean;

/**
 * Summary row of a group in any state but 1: file count and total size.
 */
public class FileGroupItem extends ListItem {
    public int count;
    public long totalSize;
    public String groupId;

    @Override
    public int getViewType() {
        return 5;
    }
}
