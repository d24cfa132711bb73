package com.Game.Share.File.Transfer.ad;

import android.app.Activity;

/**
 * loadTime is 0 before loading and the load time in ms once loaded. It is -1 after release or
 * close.
 */
public class FullScreenAd implements Loadable, FullScreenAdListener {
    private Activity activity;
    private long loadTime = 0L;

    public FullScreenAd(Activity context) {
        activity = context;
    }

    public boolean release() {
        markFailed();
        loadTime = -1L;
        return false;
    }

    @Override
    public boolean isLoaded() {
        return loadTime > 0L;
    }

    @Override
    public boolean isStale() {
        // Stale when released or closed, or when loaded more than 30 minutes ago.
        return isFailed() || (loadTime > 0L && System.currentTimeMillis() - loadTime > 1800000L);
    }

    private boolean isFailed() {
        return loadTime == -1L;
    }

    public void prepare() {
    }

    private void markFailed() {
        loadTime = -1L;
    }

    @Override
    public void onAdLoaded(Object ad) {
        loadTime = System.currentTimeMillis();
    }

    @Override
    public void onAdShown(Object ad) {
    }

    @Override
    public void onAdClicked(Object ad) {
    }

    @Override
    public void onAdClosed(Object ad) {
        // Closing marks the ad stale, so the loader drops it on next access.
        loadTime = -1L;
    }
}
