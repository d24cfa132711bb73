/*
 * Keeps a copy of the current section header pinned at the start of a RecyclerView by binding a
 * holder and adding its view to the recycler's parent. updateHeader receives the first visible
 * position and the visible item views, finds the header that governs that position in the
 * ascending headerPositions, then binds a new header or removes the old one. translateHeader then
 * pushes the pinned header out of the way as the next header slides into it. Removal is posted and
 * guarded by stale, so a bind that happens before the post runs cancels it. Elevation is raised
 * only while the header rests untranslated, and a global-layout listener copies the recycler's
 * visibility onto the header.
 */
package com.Game.Share.File.Transfer.adapter.stickyheader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

final class StickyHeaderDecoration {
    /**
     * Set when a removal is posted and cleared by bindHeader, so a posted removal runs only if no
     * header was bound in between.
     */
    public boolean stale;
    /**
     * Adapter positions of header items. findHeaderPosition stops at the first value greater than
     * the first visible position, so it needs the list in ascending order.
     */
    private List<Integer> headerPositions;
    private StickyHeaderListener listener;
    private int orientation;
    /**
     * Read once in the constructor, so padding changed later has no effect on the hide checks or
     * on the margins.
     */
    private final boolean hasPadding;
    public final RecyclerView recyclerView;

    /**
     * -1 means no header is shown.
     */
    private int currentHeaderPosition;
    private RecyclerView.ViewHolder headerHolder;
    public View headerView;
    /**
     * Elevation in pixels, derived from headerElevationDp on a full bind; -1 disables raising.
     */
    private float headerElevation;
    private int headerElevationDp;

    /**
     * Keeps the pinned header hidden or shown together with the recycler. It is registered on each
     * full bind and unregistered in removeHeader.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int visibility = recyclerView.getVisibility();
                    if (headerView != null) {
                        headerView.setVisibility(visibility);
                    }
                }
            };

    StickyHeaderDecoration(RecyclerView recyclerView) {
        currentHeaderPosition = -1;
        headerElevation = -1;
        headerElevationDp = -1;
        this.recyclerView = recyclerView;

        hasPadding = hasRecyclerPadding();
    }

    public void setHeaderPositions(List<Integer> headerPositions) {
        this.headerPositions = headerPositions;
    }

    /**
     * Check if header needs to be updated, if so attach a new header view.
     */
    public void updateHeader(int firstVisiblePosition, final Map<Integer, View> itemViews, HeaderViewHolderFactory viewHolderFactory, boolean removed) {
        // With removed true the position stays -1, which takes the hide branch below.
        int headerPosition = -1;

        if (!removed)
            headerPosition = findHeaderPosition(firstVisiblePosition, itemViews.get(firstVisiblePosition));

        // This is null when the header item is not among the visible views, including for position
        // -1.
        View headerOffsetView = itemViews.get(headerPosition);

        if (headerPosition != currentHeaderPosition) {
            // hide
            if (headerPosition == -1 || (hasPadding && isOffsetStart(headerOffsetView))) {
                stale = true;
                postRemoveHeader();
                currentHeaderPosition = -1;
            }
            // show
            else {
                currentHeaderPosition = headerPosition;
                bindHeader(viewHolderFactory.getHeaderViewHolder(headerPosition), headerPosition);
            }
        } else if (hasPadding && isOffsetStart(headerOffsetView)) {
            // with padding, the header may have to be removed
            // when it is resting on top of the previous header
            removeHeader(currentHeaderPosition);
            currentHeaderPosition = -1; // need to add a new header
        }

        // now move the current header if needed
        translateHeader(itemViews);

        // Posted so that elevation is judged after the translation above has been applied.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateElevation();
            }
        });

    }

    /**
     * Resets the current header view, slides it out by the overlap of a following header, and shows it.
     */
    public void translateHeader(Map<Integer, View> itemViews) {
        if (headerView != null) {
            // retry once the header has been measured
            if (headerView.getHeight() == 0) {
                retryTranslate(itemViews);
                return;
            }

            // restore original position of the sticky header view
            resetTranslation();

            // check headers following the current one
            for (Map.Entry<Integer, View> entry : itemViews.entrySet()) {
                // Only headers after the current one can push it, and the reset before this loop
                // keeps a push from an earlier call from building up.
                if (entry.getKey() > currentHeaderPosition) {
                    computeTranslation(entry.getValue());
                }
            }

            headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dp value is turned into pixels only on the next full bind; passing -1 clears both values
     * and disables elevation.
     */
    public void setHeaderElevation(int elevation) {
        if (elevation != -1) {
            headerElevationDp = elevation;
        } else {
            headerElevation = -1;
            headerElevationDp = -1;
        }
    }

    /**
     * The posted removal drops the header laid out for the old orientation, and the -1 makes the
     * next updateHeader bind afresh.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        currentHeaderPosition = -1;  // force refresh
        stale = true;
        postRemoveHeader();
    }

    public void clearHeader() {
        removeHeader(currentHeaderPosition);
    }

    /**
     * Removes the visibility listener from the recycler view.
     */
    @SuppressWarnings("deprecation")
    public void unregisterLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Listen for header attach/detach events.
     */
    public void setListener(StickyHeaderListener listener) {
        this.listener = listener;
    }

    /**
     * Compute the translation for moving the current header view when the next header approaches.
     */
    private float computeTranslation(View itemView) {
        // The returned value is the translation applied, or -1 when there was no overlap.
        if (isOverlapping(itemView)) {
            // calculate reverse translation of current header
            if (orientation == OrientationHelper.VERTICAL) {
                float translation = -(headerView.getHeight() - itemView.getY());
                headerView.setTranslationY(translation);
                return translation;
            } else {
                float translation = -(headerView.getWidth() - itemView.getX());
                headerView.setTranslationX(translation);
                return translation;
            }
        }
        return -1; // -1 for no translation
    }

    /**
     * Are the current header and next header views overlapping?
     */
    private boolean isOverlapping(View itemView) {
        if (orientation == OrientationHelper.VERTICAL)
            return itemView.getY() < headerView.getHeight();
        else
            return itemView.getX() < headerView.getWidth();
    }

    private void resetTranslation() {
        if (orientation == OrientationHelper.VERTICAL)
            headerView.setTranslationY(0);
        else
            headerView.setTranslationX(0);
    }

    /**
     * If the first visible item is a header that starts past the edge, the previous header still
     * governs the space above it. Example with positions [0,5,12]: first visible 5 at y 10 gives
     * 0. Otherwise the last header at or before the position is used: 8 gives 5, and a position
     * before every header gives -1.
     */
    private int findHeaderPosition(int firstVisiblePosition, View offsetChild) {
        if (isPastStart(offsetChild)) {
            int indexOfCurrentHeader = headerPositions.indexOf(firstVisiblePosition);
            if (indexOfCurrentHeader > 0)
                return headerPositions.get(indexOfCurrentHeader - 1);
        }
        int headerPosition = -1;
        for (int headerIndex : headerPositions) {
            if (headerIndex > firstVisiblePosition)
                break;
            else
                headerPosition = headerIndex;
        }
        return headerPosition;
    }

    private boolean isPastStart(View offsetChild) {
        // A missing view counts as not past the start.
        if (offsetChild == null) return false;
        if (orientation != OrientationHelper.VERTICAL)
            return offsetChild.getX() > 0;
        else
            return offsetChild.getY() > 0;
    }

    /**
     * Reusing the same holder rebinds it in place: detach and attach are still reported, and
     * fixHeaderOffset corrects the push offset if the size changes. A different holder replaces
     * the old header view.
     */
    public void bindHeader(RecyclerView.ViewHolder headerHolder, int headerPosition) {
        // same holder: only rebind
        if (this.headerHolder == headerHolder) {
            notifyDetached(currentHeaderPosition);
            // This needs an adapter set on the recycler, or getAdapter returns null.
            recyclerView.getAdapter().onBindViewHolder(this.headerHolder, headerPosition);
            this.headerHolder.itemView.requestLayout();
            fixHeaderOffset();
            notifyAttached(headerPosition);
            stale = false;
            return;
        }
        // full bind
        removeHeader(currentHeaderPosition);
        this.headerHolder = headerHolder;

        // The header is bound with the recycler's own adapter, so it shows the same content as the
        // list item.
        recyclerView.getAdapter().onBindViewHolder(this.headerHolder, headerPosition);
        headerView = this.headerHolder.itemView;
        notifyAttached(headerPosition);
        initElevation(headerView.getContext());

        // hidden until the recycler view is laid out
        headerView.setVisibility(View.INVISIBLE);

        // parent attached/measure listener for hiding/showing the header
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // add the header to the recycler view's parent
        getHeaderContainer().addView(headerView);

        // offset by the padding, if the recycler view has any
        if (hasPadding)
            applyHeaderMargins(headerView);
        stale = false;

    }

    /**
     * Height for vertical lists and width for horizontal ones; 0 with no header.
     */
    public int getHeaderSize() {
        if (headerView == null)
            return 0;
        if (orientation == OrientationHelper.VERTICAL)
            return headerView.getHeight();
        return headerView.getWidth();
    }

    /**
     * A negative translation means a following header is pushing this one out.
     */
    public boolean isHeaderTranslated() {
        if (headerView == null)
            return false;
        if (orientation == OrientationHelper.VERTICAL)
            return headerView.getTranslationY() < 0;
        else return headerView.getTranslationX() < 0;
    }

    public void shiftHeader(int shiftOffset) {
        if (headerView != null) {
            if (orientation == OrientationHelper.VERTICAL)
                headerView.setTranslationY(headerView.getTranslationY() + shiftOffset);
            else
                headerView.setTranslationX(headerView.getTranslationX() + shiftOffset);
        }
    }

    /**
     * The initial size is read when the listener is created, before the rebind's layout. Once that
     * layout has run, a pushed header is shifted by the size difference so that its trailing edge
     * stays against the next header: growing from 80 to 100 shifts it by -20.
     */
    private void fixHeaderOffset() {

        final View view = headerView;

        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                int initialHeight = getHeaderSize();

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    if (headerView != null) {
                        int currentHeight = getHeaderSize();
                        if (isHeaderTranslated() && initialHeight != currentHeight)
                            shiftHeader(initialHeight - currentHeight);
                    }
                }

            });
        }
    }

    /**
     * The view tag records that the header is raised, so animate runs only when the state changes,
     * and only from Lollipop on, where z exists.
     */
    public void updateElevation() {
        if (headerElevation == -1 || headerView == null)
            return;
        if ((orientation == OrientationHelper.VERTICAL && headerView.getTranslationY() == 0) || (orientation == OrientationHelper.HORIZONTAL && headerView.getTranslationX() == 0)) {
            raiseElevation();
        } else {
            resetElevation();
        }
    }

    private void raiseElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && headerView.getTag() == null) {
            headerView.setTag(true);
            headerView.animate().z(headerElevation);
        }
    }

    private void resetElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && headerView.getTag() != null) {
            headerView.setTag(null);
            headerView.animate().z(0);
        }
    }

    /**
     * Does nothing when no header is shown. Otherwise it detaches the view, reports the detach,
     * and clears the holder so the next bind is a full one.
     */
    public void removeHeader(int headerPosition) {
        if (headerView != null) {
            getHeaderContainer().removeView(headerView);
            notifyDetached(headerPosition);
            unregisterLayoutListener();
            headerView = null;
            headerHolder = null;
        }
    }

    private void notifyAttached(int headerPosition) {
        if (listener != null)
            listener.onHeaderAttached(headerView, headerPosition);
    }

    private void notifyDetached(int headerPosition) {
        if (listener != null)
            listener.onHeaderDetached(headerView, headerPosition);
    }

    /**
     * Example: 4 dp at density 2.75 gives 11 px.
     */
    private float dpToPx(Context context, int dpSize) {
        return dpSize * context.getResources().getDisplayMetrics().density;
    }

    private void applyHeaderMargins(View headerView) {
        // set margins to counteract recycler padding
        applyMargins((ViewGroup.MarginLayoutParams) headerView.getLayoutParams());
    }

    /**
     * Vertical headers take the recycler's left and right padding as margins; horizontal headers
     * take its top padding.
     */
    private void applyMargins(ViewGroup.MarginLayoutParams headerParams) {
        headerParams.setMargins(
                orientation == OrientationHelper.VERTICAL ? recyclerView.getPaddingLeft() : 0,
                orientation == OrientationHelper.VERTICAL ? 0 : recyclerView.getPaddingTop(),
                orientation == OrientationHelper.VERTICAL ? recyclerView.getPaddingRight() : 0,
                0
        );
    }

    /**
     * Is the given child offset from the start of the recycler view (top or left)?
     */
    private boolean isOffsetStart(View offsetChild) {
        if (offsetChild == null)
            return false;
        if (orientation != OrientationHelper.VERTICAL)
            return offsetChild.getX() > 0;

        return offsetChild.getY() > 0;
    }

    /**
     * Does the recycler view have any left, right or top padding?
     */
    private boolean hasRecyclerPadding() {
        return recyclerView.getPaddingLeft() > 0 || recyclerView.getPaddingRight() > 0 || recyclerView.getPaddingTop() > 0;
    }

    /**
     * The header container is the recycler view's parent.
     */
    public ViewGroup getHeaderContainer() {
        return (ViewGroup) recyclerView.getParent();
    }

    /**
     * Waits for one layout of the header, then runs translateHeader again. It does nothing if the
     * header was removed in the meantime.
     */
    private void retryTranslate(final Map<Integer, View> itemViews) {
        final View header = headerView;
        if (header != null) {
            header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (headerView != null) {
                        getHeaderContainer().requestLayout();
                        translateHeader(itemViews);
                    }
                }
            });
        }
    }

    private void postRemoveHeader() {
        // The position is captured now, because currentHeaderPosition is reset to -1 before the
        // runnable runs and the detach callback needs the old value.
        final int position = currentHeaderPosition;
        getHeaderContainer().post(new Runnable() {
            @Override
            public void run() {
                if (stale) {
                    removeHeader(position);
                }
            }
        });
    }

    /**
     * Pixels are computed only while headerElevation is -1, so a new dp value takes effect only
     * after setHeaderElevation(-1) clears it.
     */
    private void initElevation(Context context) {
        if (headerElevationDp != -1 && headerElevation == -1) {
            headerElevation = dpToPx(context, headerElevationDp);
        }
    }

}
