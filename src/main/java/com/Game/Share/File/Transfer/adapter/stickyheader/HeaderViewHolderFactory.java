package com.Game.Share.File.Transfer.adapter.stickyheader;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates the view holder for the floating header from the RecyclerView's own adapter, as a child
 * of the RecyclerView's parent. One holder is kept and handed out again while the header's view
 * type stays the same, so StickyHeaderDecoration only rebinds it.
 */
final class HeaderViewHolderFactory {
    private final RecyclerView recyclerView;
    private RecyclerView.ViewHolder currentViewHolder;
    private int currentViewType = -1;

    HeaderViewHolderFactory(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    RecyclerView.ViewHolder getHeaderViewHolder(int position) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int viewType = adapter.getItemViewType(position);
        if (currentViewHolder == null || currentViewType != viewType) {
            currentViewType = viewType;
            currentViewHolder = adapter.createViewHolder((ViewGroup) recyclerView.getParent(), viewType);
        }
        return currentViewHolder;
    }
}
