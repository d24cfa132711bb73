package app.transfer;

import android.view.View;

/** Events of one banner ad view. */
public interface AdViewListener {
    void onAdViewLoaded(View view);

    void onAdViewFailed();

    void onAdViewDone();
}
