package com.Game.Share.File.Transfer.ad;

/**
 * Plain stand-in for the splash ad: there is no ad SDK, so an ad never loads, isReady() is false
 * and show() does nothing; the splash screen goes on after its own delay.
 */
public class SplashAd {
    public interface SplashAdListener {
        void showSplashAd();

        void onAdReady(int platform);

        void onAdCancelled();

        void onAdClosed();
    }

    private SplashAdListener listener;

    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void setListener(SplashAdListener listener) {
        this.listener = listener;
    }
}
