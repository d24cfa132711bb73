package com.Game.Share.File.Transfer.bean;

/**
 * Summary row of a group in state 1: file count and total size, with a resume button for the
 * group's failed tasks.
 */
public class DirSummaryItem extends ListItem {
    public int count;
    public long totalSize;
    public String groupId;

    @Override
    public int getViewType() {
        return 3;
    }
}
