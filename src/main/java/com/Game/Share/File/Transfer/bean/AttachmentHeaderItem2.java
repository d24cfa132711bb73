package com.Game.Share.File.Transfer.bean;

import xyz.alsanex.sharesdk.task.Attachment;
import xyz.alsanex.sharesdk.task.Task;

/**
 * The attachment row that closes its group, for an attachment that belongs to a task.
 * task is the attachment itself, as a Task, so rows are found by task id.
 */
public class AttachmentHeaderItem2 extends ListItem {
    public Attachment attachment;
    public Task task;
    public int type;

    public AttachmentHeaderItem2(Attachment attachment) {
        this.attachment = attachment;
        this.task = attachment;
    }

    @Override
    public int getViewType() {
        return 9;
    }
}
