package com.Game.Share.File.Transfer.bean;

/**
 * Summary row under a day in a history list: how many records, their total size, the first
 * record's name and the day key.
 */
public class GroupHeader {
    public int count;
    public long totalSize;
    public String name;
    public long date;
}
