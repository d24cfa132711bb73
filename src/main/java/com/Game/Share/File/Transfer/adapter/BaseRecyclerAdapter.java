/*
 * Supplies a RecyclerView adapter base that holds a list of items, binds each row through the
 * abstract bindViewHolder, and reports row taps by position to an optional ItemClickListener. Each
 * bind tags the row view with its adapter position and registers the adapter as the view's click
 * listener. onClick reads that tag back to pass the position on.
 */
package com.Game.Share.File.Transfer.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Items may be null, in which case the adapter reports no rows. Rows are CommonViewHolders; the
 * adapter is typed on RecyclerView.ViewHolder so that bindViewHolder(CommonViewHolder, int) does
 * not clash with Adapter's final bindViewHolder(VH, int).
 */
public abstract class BaseRecyclerAdapter<T extends Object> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    private ItemClickListener itemClickListener;
    private List<T> items;

    public int getDataCount() {
        return items == null ? 0 : items.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Returns null for any position outside 0 to size minus 1, and for every position while items
     * is null, so callers get null rather than an exception.
     */
    public T getItem(int position) {
        return position < 0 || position >= getDataCount() ? null : items.get(position);
    }

    public List<T> getItems2() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onClick reads this Integer tag back, so a subclass that replaces the tag during bind
        // stops the listener from firing for that row.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        bindViewHolder((CommonViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        // Binds that carry payloads go through bindViewHolderWithPayloads, whose default ignores
        // the payloads and does a full bind.
        bindViewHolderWithPayloads((CommonViewHolder) holder,position,payloads);
    }

    public void bindViewHolderWithPayloads(@NonNull CommonViewHolder holder, int position, List<Object> payloads) {
        bindViewHolder(holder, position);
    }

    public abstract void bindViewHolder(@NonNull CommonViewHolder holder, int position);

    @Override
    public void onClick(View v) {
        Object positionTag = v.getTag();
        // Any tag that is not an Integer, or an unset listener, makes the tap a no-op here.
        if (positionTag != null && (positionTag instanceof Integer)) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(v, ((Integer) positionTag).intValue());
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public interface ItemClickListener {
        void onItemClick(View itemView, int position);
    }

}
