package com.Game.Share.File.Transfer.bean;

import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.Task;

/**
 * An attachment row, not last in its group, whose attachment belongs to a task.
 * task is the attachment itself, as a Task, so rows are found by task id.
 */
public class AttachmentFileItem extends ListItem {
    public Attachment attachment;
    public Task task;
    public int type;

    public AttachmentFileItem(Attachment attachment) {
        this.attachment = attachment;
        this.task = attachment;
    }

    @Override
    public int getViewType() {
        return 6;
    }
}
