package com.Game.Share.File.Transfer.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the list-ad manager: ads never load, so getCurrentAd() is null and the
 * listeners are never called.
 */
public class AdManager2 {
    private static final AdManager2 instance = new AdManager2();
    private final List<AdListener<AdHelper>> listeners = new ArrayList<>();

    public static AdManager2 getInstance() {
        return instance;
    }

    public void addListener(AdListener<AdHelper> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(AdListener<AdHelper> listener) {
        listeners.remove(listener);
    }

    public AdHelper getCurrentAd() {
        return null;
    }

    /** The screen has taken the ad's view; the manager lets go of it. */
    public void releaseAd(AdHelper ad) {
    }

    /** Asks for a fresh ad; none ever loads. */
    public void preload() {
    }
}
