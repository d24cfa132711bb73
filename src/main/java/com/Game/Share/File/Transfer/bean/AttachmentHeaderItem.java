package com.Game.Share.File.Transfer.bean;

import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.Task;

/**
 * The attachment row that closes its group, for an attachment with no task.
 * task is the attachment itself, as a Task, so rows are found by task id.
 */
public class AttachmentHeaderItem extends ListItem {
    public Attachment attachment;
    public Task task;
    public int type;

    public AttachmentHeaderItem(Attachment attachment) {
        this.attachment = attachment;
        this.task = attachment;
    }

    @Override
    public int getViewType() {
        return 8;
    }
}
