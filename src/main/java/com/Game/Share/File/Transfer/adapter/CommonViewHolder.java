/*
 * Holds one RecyclerView row and caches its child views by id in a SparseArray, so repeated binds
 * of a recycled row don't search the view tree again; the typed helpers cast what the cache
 * returns.
 */
package com.Game.Share.File.Transfer.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class CommonViewHolder extends RecyclerView.ViewHolder {
    /**
     * 缓存
     */
    private SparseArray<View> views;

    public CommonViewHolder(View itemView) {
        super(itemView);

        if (views == null) {
            views = new SparseArray<>();
        }
    }

    public View getItemView() {
        return itemView;
    }

    public <T extends View> T findView(int id) {
        // Ids of zero or below return null without any lookup.
        if (id <= 0) {
            return null;
        }
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            // A missing view is not cached, so an absent id is searched again on every call.
            if (view != null) {
                views.put(id, view);
            }
        }
        // This cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) view;
    }

    public TextView findTextView(int id) {
        return (TextView) findView(id);
    }

    public ImageView findImageView(int id) {
        return (ImageView) findView(id);
    }
}
