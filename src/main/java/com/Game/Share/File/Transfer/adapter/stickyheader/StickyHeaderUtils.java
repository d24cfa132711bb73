/*
 * Argument checks for the sticky-header code. checkNotNull throws with the given message or
 * returns the reference unchanged. checkRecyclerParent rejects a recycler whose parent is neither
 * a FrameLayout nor a CoordinatorLayout, the container the header view is added to.
 */
package com.Game.Share.File.Transfer.adapter.stickyheader;

import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

final class StickyHeaderUtils {
    static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    static void checkRecyclerParent(View recycler) {
        View recycler_parent = (View) recycler.getParent();
        if (!(recycler_parent instanceof FrameLayout) && !(recycler_parent instanceof CoordinatorLayout)) {
            throw new IllegalArgumentException("RecyclerView parent must be either a FrameLayout or CoordinatorLayout");
        }
    }
}
