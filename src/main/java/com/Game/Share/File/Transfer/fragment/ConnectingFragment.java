/*
 * Displays the "connecting to <device>" screen while this device joins another one's network.
 * onViewCreated reads the target ssid and display name from the arguments, highlights the name
 * inside the message, optionally enlarges the header and starts the loading animation, which
 * onDestroyView stops. The host activity is adjusted in two steps: onAttach styles the
 * ScanActivityNew toolbar, and onViewCreated stops its scan or clears the ScanActivity title.
 * Arguments must be set before the view is created, since they are read without a null check.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.ScanActivityNew;

import app.transfer.Analytics;
import app.transfer.DensityUtil;

/**
 * Shows the connecting state while joining another device.
 */

public class ConnectingFragment extends BaseFragment {
    private String ssid;
    private String deviceName;
    public ImageView loadingImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        // Only the two scan activities are handled; any other host gets no title or scan change.
        if (activity instanceof ScanActivity) {
            // title
            ScanActivity scanActivity = (ScanActivity) activity;
            scanActivity.getType();
            scanActivity.setToolbarTitle("");
        } else {
            if (activity instanceof ScanActivityNew) {
                ScanActivityNew scanActivity = (ScanActivityNew) activity;
                scanActivity.stopScanning();
                scanActivity.setTitle2("");
            }
        }

        Analytics.logEvent("ScreenView", "SendView_Connecting");
        TextView connectingTo = view.findViewById(R.id.fl);
        Bundle args = getArguments();
        this.ssid = args.getString("ssid");
        // ssid ap type
        if (ssid != null && ssid.startsWith("AndroidShare")) {
            Analytics.logEvent("ScreenView", "SendView_Connect80");
        }
        // An empty or absent "name" argument falls back to the ssid, so the message shows the
        // network name instead.
        if (TextUtils.isEmpty(deviceName = args.getString("name"))) {
            deviceName = ssid;
        }

        String text = getString(R.string.c5, deviceName);
        // The span is placed at the first occurrence of the name in the formatted text; e.g. if
        // the text were "Connecting to Bob", indexOf gives 14 and the color covers 14 to 17.
        int nameIndex = text.indexOf(deviceName);
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ag)), nameIndex, nameIndex + deviceName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        connectingTo.setText(spannable);
        // header height covers status bar, navigation bar and 50dp
        if (args.containsKey("new_connect")) {
            View headerView = view.findViewById(R.id.ja);
            headerView.getLayoutParams().height = DensityUtil.getStatusBarHeight(getResources()) + DensityUtil.getNavigationBarHeight(getContext()) + DensityUtil.dpToPx(getContext(), 50);
            headerView.requestLayout();
        }

        loadingImage = view.findViewById(R.id.kt);
        startLoadingAnimation();

    }

    /**
     * Runs before onViewCreated, so the toolbar color, home indicator and invite button are set
     * before this screen's view appears.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivityNew) {
            ScanActivityNew scanActivity = (ScanActivityNew) activity;
            scanActivity.setToolbarTitleColor(Color.parseColor("#565555"));
            scanActivity.setHomeIndicator(R.drawable.c0);
            scanActivity.setInviteVisible(false);
        }
    }

    /**
     * Posting defers start() until the view's message queue runs after layout; a drawable that is
     * not an AnimationDrawable is left still.
     */
    private void startLoadingAnimation() {
        loadingImage.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = loadingImage.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the frame animation when the view goes away; this relies on onViewCreated having
        // set loadingImage.
        Drawable drawable = loadingImage.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }
}
