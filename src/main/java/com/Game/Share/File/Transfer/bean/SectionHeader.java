package com.Game.Share.File.Transfer.bean;

import com.Game.Share.File.Transfer.adapter.stickyheader.StickyHeaderMarker;

/**
 * Sticky section row of a document list: the type title and how many files follow it.
 */
public class SectionHeader implements StickyHeaderMarker {
    public String title;
    public int count;

    public SectionHeader(String title, int count) {
        this.title = title;
        this.count = count;
    }
}
