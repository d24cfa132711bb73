package com.Game.Share.File.Transfer.ad;

import android.content.Context;

/** Plain stand-in for the splash-ad manager: ads never load (see SplashAd). */
public class AdManager {
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public SplashAd loadSplashAd(Context context, SplashAd.SplashAdListener listener) {
        SplashAd ad = new SplashAd();
        ad.setListener(listener);
        return ad;
    }
}
