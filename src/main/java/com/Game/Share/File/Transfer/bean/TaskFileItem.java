package com.Game.Share.File.Transfer.bean;

import xyz.alsanex.sharesdk.task.Task;

/**
 * A task row that is not the last of its group.
 */
public class TaskFileItem extends ListItem {
    public Task task;
    public int type;

    public TaskFileItem(Task task) {
        this.task = task;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
