package com.Game.Share.File.Transfer.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mopub.common.util.Views;

/** Plain stand-in for the ad view helper: placeholder views for ad rows (no ad SDK: ads never load). */
public class AdViewUtils {

    public static View createAdView(Context context, int layout) {
        return LayoutInflater.from(context).inflate(layout, null, false);
    }

    public static void releaseAdView(View view) {
        Views.removeFromParent(view);
    }
}
