package com.Game.Share.File.Transfer.ad;

/**
 * Called when an ad finishes loading. AdLoader ignores results from ads it no longer holds.
 */
public interface AdListener<T extends Loadable> {
    void onAdLoaded(T ad);
}
