/*
 * Callbacks for when the sticky header view is bound or removed, with its adapter position.
 */
package com.Game.Share.File.Transfer.adapter.stickyheader;

import android.view.View;

public interface StickyHeaderListener {
    void onHeaderAttached(View header, int position);

    void onHeaderDetached(View header, int position);
}
