package com.Game.Share.File.Transfer.adapter.stickyheader;

import android.content.Context;

/**
 * StickyLayoutManager whose scrollToPosition brings the item to the top, just under where the
 * floating header sits; setSnapEnabled(false) gives plain scrolling back.
 */
public class TopSnappedStickyLayoutManager extends StickyLayoutManager {

    public TopSnappedStickyLayoutManager(Context context, StickyItemSource itemSource) {
        super(context, itemSource);
        setSnapEnabled(true);
    }
}
