package com.Game.Share.File.Transfer.adapter.stickyheader;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertical list whose items implementing StickyHeaderMarker (found through the StickyItemSource,
 * usually the adapter) act as section headers: the header of the section at the top floats over
 * the list until the next header pushes it out. The floating view is added to the RecyclerView's
 * parent, which must be a FrameLayout or CoordinatorLayout.
 */
public class StickyLayoutManager extends LinearLayoutManager {
    private final StickyItemSource itemSource;
    private final List<Integer> headerPositions = new ArrayList<>();
    private StickyHeaderDecoration decoration;
    private HeaderViewHolderFactory viewHolderFactory;
    /**
     * When set, scrollToPosition brings the item to the top edge instead of the nearest edge.
     */
    private boolean snapEnabled;

    public StickyLayoutManager(Context context, StickyItemSource itemSource) {
        super(context, VERTICAL, false);
        this.itemSource = itemSource;
    }

    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    @Override
    public void scrollToPosition(int position) {
        if (snapEnabled) {
            scrollToPositionWithOffset(position, 0);
        } else {
            super.scrollToPosition(position);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        StickyHeaderUtils.checkRecyclerParent(view);
        viewHolderFactory = new HeaderViewHolderFactory(view);
        decoration = new StickyHeaderDecoration(view);
        decoration.setHeaderPositions(headerPositions);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        if (decoration != null) {
            decoration.clearHeader();
            decoration = null;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        cacheHeaderPositions();
        if (decoration != null) {
            // a full layout may have moved every header: start over from no header
            decoration.setOrientation(getOrientation());
            updateHeader();
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (scrolled != 0 && decoration != null) {
            updateHeader();
        }
        return scrolled;
    }

    @Override
    public void removeAndRecycleAllViews(RecyclerView.Recycler recycler) {
        super.removeAndRecycleAllViews(recycler);
        if (decoration != null) {
            decoration.clearHeader();
        }
    }

    /**
     * No floating header while the first item is fully visible: the list is at its top and the
     * first header shows in place.
     */
    private void updateHeader() {
        decoration.updateHeader(findFirstVisibleItemPosition(), getVisibleHeaders(), viewHolderFactory,
                findFirstCompletelyVisibleItemPosition() == 0);
    }

    /**
     * The header rows now on screen, by adapter position.
     */
    private Map<Integer, View> getVisibleHeaders() {
        Map<Integer, View> visibleHeaders = new LinkedHashMap<>();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            int position = getPosition(view);
            if (headerPositions.contains(position)) {
                visibleHeaders.put(position, view);
            }
        }
        return visibleHeaders;
    }

    /**
     * Positions of the StickyHeaderMarker items, ascending.
     */
    private void cacheHeaderPositions() {
        headerPositions.clear();
        List<?> items = itemSource.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof StickyHeaderMarker) {
                    headerPositions.add(i);
                }
            }
        }
        if (decoration != null) {
            decoration.setHeaderPositions(headerPositions);
        }
    }
}
