package com.Game.Share.File.Transfer.bean;

import xyz.alsanex.sharesdk.task.Task;

/**
 * The task row that closes its group (the last task of the group).
 */
public class ApkItem extends ListItem {
    public Task task;
    public int type;

    public ApkItem(Task task) {
        this.task = task;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
