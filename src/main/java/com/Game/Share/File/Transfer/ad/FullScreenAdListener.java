package com.Game.Share.File.Transfer.ad;

/** Events of a full-screen ad. */
public interface FullScreenAdListener {
    void onAdLoaded(Object ad);

    void onAdShown(Object ad);

    void onAdClicked(Object ad);

    void onAdClosed(Object ad);
}
