package com.Game.Share.File.Transfer.bean;

import java.util.Calendar;

import xyz.alsanex.sharesdk.task.Task;

/**
 * One transfer-history row, as TransferRecordDao stores it (trans_data_).
 */
public class FileInfo2 {
    /** 1 sent, 2 received (the task's type). */
    public int type;
    /** When the row was recorded. */
    public long date;
    /** Midnight of the day of date, for grouping by day. */
    public long zeroDate;
    public long size;
    public String path;
    public String name;
    public long transferred;
    /** The task's state when recorded (2 done, -1/-2/-3 not done). */
    public int state;
    public int mediaType;
    public String extra2;
    public boolean extra1Flag;
    public boolean hasExtra2;

    public FileInfo2() {
    }

    public static FileInfo2 fromTask(Task task) {
        FileInfo2 info = new FileInfo2();
        info.type = task.getType();
        info.date = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(info.date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        info.zeroDate = calendar.getTimeInMillis();
        info.size = task.getTotalSize();
        info.path = task.getPath();
        info.name = task.getFileName();
        info.transferred = task.getDownloaded();
        info.state = task.getState();
        info.mediaType = task.getMediaType();
        // KEY_EXTRA_1: a task with a file set is an app folder (base.apk and its splits)
        info.extra1Flag = task.getFiles() != null;
        return info;
    }
}
