/*
 * Shows a list of drawable resource ids, each set as the image of a d6 row, so every item must be
 * a valid resource id.
 */
package com.Game.Share.File.Transfer.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.Game.Share.File.Transfer.R;

public class IconAdapter extends BaseRecyclerAdapter<Integer> {
    @Override
    public void bindViewHolder(CommonViewHolder holder, int position) {
        holder.findImageView(R.id.cu).setImageResource(getItem(position));
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new CommonViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.d6, parent, false));
    }

}
