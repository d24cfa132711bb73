package com.Game.Share.File.Transfer.ad;

import android.content.Context;

import com.Game.Share.File.Transfer.App;

import app.transfer.LogUtils;
import app.transfer.SecurePrefs;

/**
 * Holds at most one ad at a time in currentAd. In dummy mode, ads are built on
 * DummyActivity.instance and nothing loads while that activity is absent.
 */
public abstract class AdLoader<T extends Loadable> implements AdListener<T> {
    private final boolean dummy;
    protected T currentAd;
    public int retryCount = 0;
    private Runnable retryTask;
    private boolean dummyPending;

    AdLoader() {
        // Runs if the ad is still unloaded when the timer fires. Up to three times, it releases
        // the ad and starts a fresh load. After that, it only releases. retryCount resets only
        // when the current ad loads.
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                if (AdLoader.this.currentAd != null && !AdLoader.this.currentAd.isLoaded()) {
                    if (AdLoader.this.retryCount >= 3) {
                        AdLoader.this.currentAd.release();
                        return;
                    }
                    retryCount++;
                    Loadable staleAd = AdLoader.this.currentAd;
                    AdLoader.this.currentAd = null;
                    staleAd.release();
                    AdLoader.this.load();
                }
            }
        };
        this.dummyPending = true;
        this.dummy = false;
    }

    /**
     * Has the same retry logic as the other constructor.
     */
    AdLoader(boolean dummy) {
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                if (AdLoader.this.currentAd != null && !AdLoader.this.currentAd.isLoaded()) {
                    if (AdLoader.this.retryCount >= 3) {
                        AdLoader.this.currentAd.release();
                        return;
                    }
                    retryCount++;
                    Loadable staleAd = AdLoader.this.currentAd;
                    AdLoader.this.currentAd = null;
                    staleAd.release();
                    AdLoader.this.load();
                }
            }
        };
        this.dummyPending = true;
        this.dummy = dummy;
    }

    public void load() {
        // No load starts while the boolean stored under this key is true.
        if (!SecurePrefs.getBoolean("bMcDJGFn", false)) {
            if (dummy && DummyActivity.instance == null) {
                // The first load without the activity passes silently. Later ones are logged as
                // NoDummy unless the activity is already starting.
                if (!dummyPending && !DummyActivity.isStarting()) {
                    LogUtils.log("NoDummy", getAdType());
                }
                dummyPending = false;
                setShowing(true);
                return;
            }
            setShowing(false);
            // A stale ad is dropped first so that it does not block a new load.
            releaseExpired();
            if (currentAd == null) {
                // Retry the load if the ad is still not loaded after two minutes.
                App.getInstance().removeCallbacks(retryTask);
                // Removing first keeps only one retry pending per load.
                App.getInstance().postDelayed(retryTask, 120000L);
                currentAd = createAd(dummy ? DummyActivity.instance : App.getContext(), this);
                currentAd.prepare();
            }
        }
    }

    public T getAd() {
        // In dummy mode, this returns null while the activity is gone, even if an ad is held.
        if (dummy && DummyActivity.instance == null) {
            return null;
        }
        releaseExpired();
        return currentAd;
    }

    private void releaseExpired() {
        if (currentAd != null && currentAd.isStale()) {
            Loadable expired = currentAd;
            currentAd = null;
            expired.release();
        }
    }

    /**
     * Clears currentAd only if the given ad is still current. The ad itself is not released.
     */
    public void dropAd(T ad) {
        if (ad == currentAd) {
            currentAd = null;
        }
    }

    public void discardAd(T ad) {
        if (ad == currentAd) {
            currentAd = null;
        }
    }

    @Override
    public void onAdLoaded(T result) {
        // Results from replaced ads neither reset retryCount nor cancel the pending retry.
        if (result == currentAd) {
            retryCount = 0;
            App.getInstance().removeCallbacks(retryTask);
        }
    }

    public abstract T createAd(Context context, AdListener<T> adListener);

    public abstract String getAdType();

    public abstract void setShowing(boolean showing);
}
