/*
 * Runs the receiver's waiting screen, switching between a loading, a failed and a connected state
 * in response to callbacks from the hosting WaitingActivity. onViewCreated registers the fragment
 * as the activity's receive callback, and onDestroyView clears it again. When onWifiReady delivers
 * an SSID, the fragment shows it with the password, builds a QR code from them on a background
 * thread, and saves a DeviceInfo. It also stores both values in preferences and in
 * BluetoothPayloadHolder. Each state method makes one of the three state views visible and hides
 * the other two.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.InviteActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.WaitingActivity;
import com.Game.Share.File.Transfer.WebShareExpActivity;
import com.Game.Share.File.Transfer.WebShareModeSelectActivity;
import com.Game.Share.File.Transfer.bean.DeviceIcons;
import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiveListener;
import com.Game.Share.File.Transfer.view.RippleExpandView;
import com.king.zxing.util.CodeUtils;

import app.transfer.AppSettingsUtil;
import app.transfer.Analytics;
import app.transfer.DensityUtil;
import app.transfer.LocalePrefs;
import app.transfer.PrefsHelper;
import app.transfer.TransferModeConfig;

import xyz.alsanex.sharesdk.sockets.BluetoothPayloadHolder;

public class QrWaitingFragment extends BaseFragment implements View.OnClickListener, ReceiveListener {

    private TextView hintView;
    private View loadingView;
    private View failedView;
    private View connectedView;
    private TextView ssidView;
    private TextView passwordView;
    private TextView deviceNameView;
    private RippleExpandView rippleExpandView;
    private View passwordContainer;
    private View receiveFromPcView;
    private View inviteView;
    /**
     * Public, and written from the main-thread runnable that generateQrCode posts once the bitmap
     * is ready.
     */
    public ImageView qrImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.et, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showTitle(R.string.df);
        ImageView avatarView = view.findViewById(R.id.fh);
        // The "profile" preference is an icon index, with 0 when none is stored; saveConnectInfo
        // saves the same value as iconType.
        avatarView.setImageResource(DeviceIcons.getIconRes(PrefsHelper.getInt("profile", 0)));
        deviceNameView = view.findViewById(R.id.i9);
        // Build.MODEL is the fallback name; saveConnectInfo and generateQrCode read the same
        // preference with the same default.
        deviceNameView.setText(PrefsHelper.getString("user_name", Build.MODEL));
        loadingView = view.findViewById(R.id.cy);
        failedView = view.findViewById(R.id.kj);
        connectedView = view.findViewById(R.id.jn);
        passwordContainer = view.findViewById(R.id.jk);
        qrImage = view.findViewById(R.id.jm);
        // Bluetooth is turned on as the screen opens; onWifiReady later hands the SSID and
        // password to BluetoothPayloadHolder.
        AppSettingsUtil.enableBluetooth();
        ssidView = view.findViewById(R.id.fy);
        passwordView = view.findViewById(R.id.ji);
        hintView = view.findViewById(R.id.ll);
        // Must run after hintView is assigned, because it reads the layout's text and replaces it
        // with a styled copy.
        highlightHint();
        View retry = view.findViewById(R.id.kg);
        retry.setOnClickListener(this);
        inviteView = view.findViewById(R.id.gn);
        inviteView.setOnClickListener(this);
        receiveFromPcView = view.findViewById(R.id.k5);
        receiveFromPcView.setOnClickListener(this);
        rippleExpandView = view.findViewById(R.id.kq);
        // The ripple runs until onDestroyView stops it.
        rippleExpandView.startRipple();
        FragmentActivity activity = getActivity();
        // Only a WaitingActivity host delivers onWifiReady, onStatusCode and
        // onReceiveStateChanged; under any other host none of these callbacks arrive.
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).setReceiveCallback(this);
        }
    }

    @Override
    public void showTitle(int res) {
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            activity.setTitle(res);
        }
    }

    /**
     * Colours and bolds the text between the first opening and last closing quote mark. For `Tap
     * "Receive"`, start=4 and end=12, so "Receive" (5..12) is styled. In English, "scan QR code" is
     * styled as well. If either mark is missing, or the closing mark is not after the opening one,
     * it returns before setText, so the English phrase stays plain too.
     */
    private void highlightHint() {
        String hint = hintView.getText().toString();
        // AbsoluteSizeSpan takes pixels, so 14sp is converted for the current display first.
        MyFontColorSpan span = new MyFontColorSpan(Color.parseColor("#F8E71C"), DensityUtil.spToPx(getContext(), 14.0F));
        SpannableString spannable = new SpannableString(hint);
        int start = findOpenQuote(hint);
        int end = findCloseQuote(hint);
        if (start == -1 || end == -1 || end <= start) {
            return;
        }
        // start+1 leaves the opening mark unstyled; the end index is exclusive, so the closing mark is
        // unstyled as well.
        spannable.setSpan(span, start + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The language comes from the app's saved language index, not from the system locale.
        if ("en".equals(LocalePrefs.toLocale(LocalePrefs.getLanguageIndex(getContext())).getLanguage())) {
            MyFontColorSpan phraseSpan = new MyFontColorSpan(Color.parseColor("#F8E71C"), DensityUtil.spToPx(getContext(), 14.0F));
            String phrase = "scan QR code";
            int phraseStart = hint.indexOf(phrase);
            // phraseEnd is computed even when the phrase is absent, but it is used only after the
            // -1 check.
            int phraseEnd = phraseStart + phrase.length();
            if (phraseStart != -1) {
                spannable.setSpan(phraseSpan, phraseStart, phraseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        hintView.setText(spannable);
    }

    /**
     * Tries the mark types in a fixed order, and the first type present wins even if another mark
     * comes earlier in the text. For «Recevoir» there is no straight double quote, „ or earlier
     * mark, so « at index 0 is returned. Returns -1 when none is present.
     */
    private int findOpenQuote(String text) {
        int index = text.indexOf("\"");
        if (index == -1) {
            index = text.indexOf("„");
        }
        if (index == -1) {
            index = text.indexOf("«");
        }
        if (index == -1) {
            index = text.indexOf("「");
        }
        if (index == -1) {
            index = text.indexOf("'");
        }
        return index;
    }

    /**
     * Mirrors findOpenQuote with lastIndexOf and pairs „ with “. For „Empfangen“ this gives 10, so
     * indices 1..10 are styled. A lone straight quote gives start == end, which highlightHint
     * rejects.
     */
    private int findCloseQuote(String text) {
        int index = text.lastIndexOf("\"");
        if (index == -1) {
            index = text.lastIndexOf("“");
        }
        if (index == -1) {
            index = text.lastIndexOf("»");
        }
        if (index == -1) {
            index = text.lastIndexOf("」");
        }
        if (index == -1) {
            index = text.lastIndexOf("'");
        }
        return index;
    }

    private void showFailedState() {
        showTitle(R.string.dg);
        failedView.setVisibility(View.VISIBLE);
        connectedView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the loading state before asking the activity for a new connector, so the spinner is
     * visible while it restarts.
     */
    private void retryConnect() {
        showLoadingState();
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).refreshConnector();
        }
    }

    private void showLoadingState() {
        loadingView.setVisibility(View.VISIBLE);
        connectedView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        showTitle(R.string.df);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        // Clears the callback so the activity no longer calls into views that have been destroyed.
        if (activity instanceof WaitingActivity) {
            ((WaitingActivity) activity).setReceiveCallback(null);
        }
        if (rippleExpandView != null) {
            rippleExpandView.stopRipple();
        }
    }

    private void showConnectInfo(String ssid, String password) {
        // With an empty or null SSID only the device name is hidden; the QR code and saved device
        // info are left untouched.
        if (TextUtils.isEmpty(ssid)) {
            deviceNameView.setVisibility(View.GONE);
            return;
        }
        // A null password hides the password row, as HotspotReceiver reports on API 25.
        if (password == null) {
            passwordContainer.setVisibility(View.GONE);
        } else {
            passwordContainer.setVisibility(View.VISIBLE);
        }
        deviceNameView.setVisibility(View.VISIBLE);
        if (ssidView != null) {
            // The leading space is part of the text, so the " AndroidShare" prefix is 13
            // characters long.
            ssidView.setText(" " + ssid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ssid != null && ssid.startsWith("AndroidShare")) {
                    String ssidText = ssidView.getText().toString();
                    // The blue 12sp highlight is applied only on API 26 and above, and only to
                    // SSIDs with the AndroidShare prefix.
                    MyFontColorSpan span = new MyFontColorSpan(android.graphics.Color.parseColor("#0270FF"), DensityUtil.spToPx(getContext(), 12.0F));
                    SpannableString spannableString = new SpannableString(ssidText);
                    int len = ssidText.length();
                    if (len == -1 || len - 13 <= 0) {
                        return;
                    }
                    // Highlight the text following the " AndroidShare" prefix and its separator
                    spannableString.setSpan(span, 14, len, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    ssidView.setText(spannableString);
                }
            }
        }
        if (passwordView != null) {
            passwordView.setText(" " + password);
        }
        // Reached only with a non-empty SSID, so both the QR code and the saved DeviceInfo always
        // carry an SSID.
        generateQrCode(ssid, password);
        saveConnectInfo(ssid, password);
    }

    private void saveConnectInfo(String ssid, String password) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // The SSID serves as the device id.
        deviceInfo.id = ssid;
        deviceInfo.name = PrefsHelper.getString("user_name", Build.MODEL);
        deviceInfo.iconType = PrefsHelper.getInt("profile", 0);
        AppSettingsUtil.saveDeviceInfo(deviceInfo);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kg) {
            // On API 25 the branch performs the same steps as retryConnect, written out inline.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                retryConnect();
                return;
            }
            failedView.setVisibility(View.GONE);
            connectedView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            showTitle(R.string.df);
            FragmentActivity activity = getActivity();
            if (activity instanceof WaitingActivity) {
                ((WaitingActivity) activity).refreshConnector();
            }
        } else if (v.getId() == R.id.gn) {
            Analytics.logEvent("Click_Receive", "HotspotClick_InviteSender");
            startActivity(new Intent(getActivity(), InviteActivity.class));
        } else if (v.getId() == R.id.k5) {
            Analytics.logEvent("Click_Receive", "ReceiveFromPC");
            // After the welcome page has been shown once, the mode picker opens directly. The host
            // activity is then finished, so the waiting screen closes.
            startActivity(new Intent(getActivity(), WebShareExpActivity.isExpPageShown() ? WebShareModeSelectActivity.class : WebShareExpActivity.class));
            getActivity().finish();
        }
    }

    /**
     * The QR text is "ssid:password" in normal mode, and otherwise "ssid:password:name". For
     * example, "Share_ab" and "1234" give "Share_ab:1234". The user name is read on the calling
     * thread before the work moves to the background.
     */
    private void generateQrCode(String ssid, String password) {
        String userName = PrefsHelper.getString("user_name", Build.MODEL);
        App.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                if (TransferModeConfig.isNormalMode()) {
                    // 800 is the bitmap size passed to CodeUtils.
                    bitmap = CodeUtils.createQRCode(ssid + ":" + password, 800);
                } else {
                    bitmap = CodeUtils.createQRCode(ssid + ":" + password + ":" + userName, 800);
                }
                // The bitmap is built off the main thread, and the view is updated back on the
                // main thread.
                App.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        qrImage.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onWifiReady(String ssid, String password) {
        // The connected state is shown even when the SSID is null; only the connection details are
        // skipped in that case.
        showTitle(R.string.j9);
        loadingView.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        connectedView.setVisibility(View.VISIBLE);
        Log.i("fjoweofjodf", "ssid: " + ssid);
        if (ssid != null) {
            showConnectInfo(ssid, password);
        }
        // Both values are stored, and handed to the Bluetooth password server (BluetoothServer
        // answers a sender with the payload), even when null.
        PrefsHelper.putString("cur_pwd", password);
        PrefsHelper.putString("cur_ssid", ssid);
        BluetoothPayloadHolder.getInstance().setToken(ssid);
        BluetoothPayloadHolder.getInstance().setPayload(password);
    }

    @Override
    public void onStatusCode(int code) {
        // 11 is the error code that both DirectReceiver and HotspotReceiver broadcast on failure
        // or timeout; any other code is ignored here.
        if (code == 11) {
            showFailedState();
        }
    }

    @Override
    public void onReceiveStateChanged() {
        FragmentActivity activity = getActivity();
        if (activity instanceof WaitingActivity) {
            if (((WaitingActivity) activity).isModeChanged()) {
                showLoadingState();
            } else {
                showFailedState();
            }
        } else {
            showFailedState();
        }
    }

    /**
     * AbsoluteSizeSpan extended to also apply a colour and a bold typeface; the size is given in
     * pixels.
     */
    static class MyFontColorSpan extends AbsoluteSizeSpan {
        private int color;

        public MyFontColorSpan(int color, int sizePx) {
            super(sizePx);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass sets the text size first, then the colour and typeface are applied on
            // top.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
