package com.Game.Share.File.Transfer.bean;

import java.util.ArrayList;

/**
 * Day row of a history list: the day key (midnight of the day, in ms) and that day's records.
 */
public class DateGroup {
    public long date;
    public ArrayList<FileInfo2> items;
}
