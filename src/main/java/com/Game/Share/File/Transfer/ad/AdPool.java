package com.Game.Share.File.Transfer.ad;

import android.content.Context;

import java.util.LinkedList;

/**
 * On top of AdLoader's loading ad, keeps the last loaded ad in currentAd2. Load events are passed
 * on to every added listener.
 */
public abstract class AdPool<Ad extends AdWrapper> extends AdLoader<Ad> {
    private Ad currentAd2;
    private LinkedList<AdListener<Ad>> listeners = new LinkedList<>();

    public void onAdLoaded(Ad ad) {
        super.onAdLoaded(ad);
        // Each new load replaces the kept ad, and the old one is destroyed first.
        if (currentAd2 != null) {
            currentAd2.destroy();
        }
        currentAd2 = ad;
        // Runs after super.onAdLoaded. Adding or removing listeners inside this loop can throw
        // ConcurrentModificationException.
        for (AdListener listener : listeners) {
            listener.onAdLoaded(ad);
        }
    }

    public final Ad createAd(Context context, AdListener<Ad> listener) {
        Ad ad = newAd(context);
        ad.setListener(listener);
        return ad;
    }

    public Ad getLoadedAd() {
        // A stale ad is destroyed on access, so callers get null instead of an expired ad.
        if (currentAd2 != null && currentAd2.isStale()) {
            currentAd2.destroy();
            currentAd2 = null;
        }
        return currentAd2;
    }

    public void removeAd(Ad ad) {
        if (currentAd == ad) {
            currentAd = null;
        }
    }

    public void addListener(AdListener<Ad> listener) {
        listeners.add(listener);
    }

    public void removeListener(AdListener<Ad> listener) {
        listeners.remove(listener);
    }

    public abstract Ad newAd(Context context);

    @Override
    public void setShowing(boolean showing) {
    }
}
