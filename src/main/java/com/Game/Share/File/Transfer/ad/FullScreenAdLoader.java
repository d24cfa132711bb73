package com.Game.Share.File.Transfer.ad;

import android.app.Activity;
import android.content.Context;

public class FullScreenAdLoader extends AdLoader<FullScreenAd> {
    private static FullScreenAdLoader instance;

    private FullScreenAdLoader() {
        // Dummy mode means load only creates ads once DummyActivity.instance exists. That keeps
        // the Activity cast in createAd valid.
        super(true);
    }

    public static FullScreenAdLoader getInstance() {
        if (instance == null) {
            instance = new FullScreenAdLoader();
        }
        return instance;
    }

    @Override
    public void setShowing(boolean showing) {
        // Records on DummyActivity whether a show is pending.
        DummyActivity.pendingShow = showing;
    }

    @Override
    public FullScreenAd createAd(Context context, AdListener<FullScreenAd> listener) {
        return new FullScreenAd((Activity) context);
    }

    @Override
    public String getAdType() {
        return "Full";
    }
}
