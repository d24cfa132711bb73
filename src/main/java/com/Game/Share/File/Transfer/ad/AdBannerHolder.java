package com.Game.Share.File.Transfer.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.Game.Share.File.Transfer.R;
import com.mopub.common.util.Views;

import app.transfer.AdViewListener;

/**
 * Wraps one placement's banner view and forwards its view events to a single listener. The view is
 * kept only after onAdViewLoaded.
 */
public class AdBannerHolder implements AdViewListener {
    private final boolean cover;
    private final int height;
    private final int slot;
    private final int width;
    private AdViewListener listener;
    private boolean loaded;
    private String placementId;
    private View view;

    AdBannerHolder(String placementId, boolean cover, int width, int height) {
        // The slot defaults to 1.
        this(placementId, cover, width, height, 1);
    }

    AdBannerHolder(String placementId, boolean cover, int width, int height, int slot) {
        this.placementId = placementId;
        this.cover = cover;
        this.width = width;
        this.height = height;
        this.slot = slot;
    }

    public void init(Context context) {

    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return view != null && loaded;
    }

    /**
     * Returns a bitmap only when the R.id.aj child is an ImageView holding a BitmapDrawable. No
     * view, or any other drawable, gives null.
     */
    public Bitmap getImage() {
        if (view == null) {
            return null;
        }
        View image = view.findViewById(R.id.aj);
        if (!(image instanceof ImageView)) {
            return null;
        }
        Drawable drawable = ((ImageView) image).getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    public void close() {
        release(true);
    }

    /**
     * Clearing the listener stops further forwarding. The view is removed from its parent only
     * when destroy is true.
     */
    public void release(boolean destroy) {
        listener = null;
        if (destroy) {
            Views.removeFromParent(view);
        }
    }

    @Override
    public void onAdViewLoaded(View view) {
        loaded = true;
        this.view = view;
        // An image with neither a drawable nor a background is hidden so it takes no space. One
        // with content that is GONE is made visible again.
        View image = view.findViewById(R.id.aj);
        if (image instanceof ImageView) {
            ImageView img = (ImageView) image;
            if (img.getDrawable() == null && img.getBackground() == null) {
                img.setVisibility(View.GONE);
            } else if (img.getVisibility() == View.GONE) {
                img.setVisibility(View.VISIBLE);
            }
        }
        // The view is stored before the listener is told, so isReady() is already true inside the
        // callback.
        if (listener != null) {
            listener.onAdViewLoaded(view);
        }
    }

    @Override
    public void onAdViewFailed() {
        if (listener != null) {
            listener.onAdViewFailed();
        }
    }

    @Override
    public void onAdViewDone() {
        if (listener != null) {
            listener.onAdViewDone();
        }
    }
}
