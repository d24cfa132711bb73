package com.Game.Share.File.Transfer.ad;

import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.util.Views;

/**
 * Plain stand-in for a loaded native/list ad: ads never load, so no AdHelper is ever handed out
 * by AdManager2. bindAd puts a view (a placeholder, or none) into an ad row.
 */
public class AdHelper implements Loadable {
    private View adView;

    public View getAdView() {
        return adView;
    }

    @Override
    public boolean release() {
        adView = null;
        return true;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean isStale() {
        return true;
    }

    @Override
    public void prepare() {
    }

    /** Shows adView in the row's container; with no view the container is hidden. */
    public static void bindAd(ViewGroup container, View adView) {
        if (container == null) return;
        if (adView == null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
            return;
        }
        if (adView.getParent() != container) {
            Views.removeFromParent(adView);
            container.removeAllViews();
            container.addView(adView);
        }
        container.setVisibility(View.VISIBLE);
    }
}
