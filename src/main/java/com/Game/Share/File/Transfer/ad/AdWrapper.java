package com.Game.Share.File.Transfer.ad;

import android.content.Context;
import android.view.View;

import app.transfer.AdViewListener;

/**
 * Ties one AdBannerHolder to its owning AdPool. loadTime is 0 before loading and the load time in
 * ms after loading. It is -1 once the ad has failed, been released or finished.
 */
public class AdWrapper<Ad extends AdWrapper> implements Loadable, AdViewListener {
    private AdBannerHolder holder;
    private Context context;
    private AdListener<Ad> listener;
    private View adView = null;
    private AdPool owner;
    private long loadTime = 0L;

    AdWrapper(Context context, AdPool owner, String placementId, boolean cover, int width, int height, int slot) {
        this.context = context;
        this.owner = owner;
        this.holder = new AdBannerHolder(placementId, cover, width, height, slot);
        this.holder.setListener(this);
    }

    /**
     * Removes this ad from the owner if it is current and detaches the listener. The holder is
     * left alone, and destroy handles it. Always returns false.
     */
    public boolean release() {
        markFailed();
        owner.discardAd(this);
        listener = null;
        loadTime = -1L;
        return false;
    }

    public void destroy() {
        release();
        if (holder != null) {
            holder.release(false);
            holder = null;
        }
    }

    public boolean isLoaded() {
        return loadTime > 0L && holder != null;
    }

    public boolean isStale() {
        // Stale when failed, or when loaded more than 30 minutes (1800000 ms) ago.
        return isFailed() || (loadTime > 0L && System.currentTimeMillis() - loadTime > 1800000L);
    }

    private boolean isFailed() {
        return loadTime == -1L;
    }

    public void prepare() {
        holder.init(context);
    }

    public View getAdView() {
        return adView;
    }

    public void setListener(AdListener<Ad> listener) {
        this.listener = listener;
    }

    private void markFailed() {
        loadTime = -1L;
    }

    @Override
    public void onAdViewLoaded(View view) {
        // A null view counts as a failed load.
        if (view == null) {
            onAdViewFailed();
            return;
        }
        adView = wrapView(view);
        loadTime = System.currentTimeMillis();
        if (listener != null) {
            // adView and loadTime are set before the listener runs, so isLoaded() is true there.
            listener.onAdLoaded((Ad) this);
        }
    }

    @Override
    public void onAdViewFailed() {
        loadTime = -1L;
    }

    @Override
    public void onAdViewDone() {
        // A finished view makes this ad spent, and the owner starts loading a replacement.
        markFailed();
        owner.load();
    }

    public View wrapView(View view) {
        return view;
    }
}
