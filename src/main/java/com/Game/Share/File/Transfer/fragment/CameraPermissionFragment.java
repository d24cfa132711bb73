/*
 * Runs the camera permission flow for the scanner, where child container c5 holds a
 * CameraPreviewFragment when CAMERA is granted and a PermissionHintFragment otherwise.
 * onViewCreated places the hint text below the bars and makes the first choice, showing the
 * permission dialog only while the camera_showed preference is unset. The dialog either requests
 * the permission or opens the app settings page. The result callback then swaps in the preview,
 * and onResume does the same when the grant happened elsewhere. The cameraShown flag is shared by
 * these three paths and keeps the preview from being replaced once it is up.
 */
package com.Game.Share.File.Transfer.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.Game.Share.File.Transfer.R;

import app.transfer.AppSettingsUtil;
import app.transfer.DensityUtil;
import app.transfer.PrefsHelper;

/**
 * Camera permissions guide page
 */
public class CameraPermissionFragment extends BaseFragment {

    /**
     * Camera preview has been added
     */
    private boolean cameraShown;

    /**
     * Set in onViewCreated; onRequestPermissionsResult later reads its topMargin, so that callback
     * depends on the view having been created.
     */
    private TextView hintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eq, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hintText = view.findViewById(R.id.fm);
        highlightQuotedText();
        // The cast holds only while the hint's parent in the layout is a RelativeLayout; any other
        // parent throws ClassCastException here.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hintText.getLayoutParams();
        // The status bar height is counted only from Lollipop on, e.g. 72 + 168 toolbar + 150
        // (50dp at 3x) = 390 px plus the io dimension; older devices get just toolbar, 50dp and
        // io.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            params.topMargin = DensityUtil.getStatusBarHeight(getResources()) +
                    DensityUtil.getToolbarHeight(getContext()) +
                    DensityUtil.dpToPx(getContext(), 50) +
                    +getResources().getDimensionPixelSize(R.dimen.io);
        } else {
            params.topMargin = DensityUtil.getToolbarHeight(getContext()) +
                    DensityUtil.dpToPx(getContext(), 50) +
                    getResources().getDimensionPixelSize(R.dimen.io);
        }
        hintText.requestLayout();
        FragmentManager fm = getChildFragmentManager();
        if (hasCameraPermission()) {
            CameraPreviewFragment camera = new CameraPreviewFragment();
            // This path and the permission-result path pass the margin; the onResume path creates
            // the preview without it.
            camera.setScanMode(params.topMargin);
            // commitNow makes the swap synchronous, so c5 already holds its child when this method
            // returns.
            fm.beginTransaction().replace(R.id.c5, camera)
                    .commitNowAllowingStateLoss();
            cameraShown = true;
        } else {
            fm.beginTransaction().replace(R.id.c5, new PermissionHintFragment())
                    .commitNowAllowingStateLoss();
            // The flag is stored right after showing the dialog, whatever the user then taps, so
            // later visits only show the hint fragment.
            if (!PrefsHelper.getBoolean("camera_showed", false)) {
                showPermissionDialog();
                PrefsHelper.putBoolean("camera_showed", true);
            }
        }
    }

    /**
     * Highlight the text enclosed in quotation marks
     */
    private void highlightQuotedText() {
        String text = hintText.getText().toString();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.ag));
        SpannableString spannableString = new SpannableString(text);
        // The opening quote is the first hit of the first mark kind found and the closing quote is
        // the last hit, looked up independently, so different marks can pair.
        int start = findOpenQuote(text);
        int end = findCloseQuote(text);
        if (start != -1 && end != -1) {
            // For Tap "Allow" here, start is 4 and end is 10; skipping the mark gives 5, so span
            // 5..10 colours just Allow.
            start = start + 1;
            // A lone quote makes start equal end, so after the increment start passes end and the
            // text stays plain.
            if (start < end) {
                spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hintText.setText(spannableString);
            }
        }
    }

    /**
     * Marks are tried in fixed order; the first index of the first mark present wins, or -1 if
     * none occurs.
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
     * Same search from the end with closing marks via lastIndexOf; -1 when none occurs.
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

    @Override
    public void onResume() {
        super.onResume();
        // Covers a grant made outside this fragment, such as from the settings page; cameraShown
        // stops a second preview replacing the first.
        if (hasCameraPermission() && !cameraShown) {
            getChildFragmentManager().beginTransaction().replace(R.id.c5, new CameraPreviewFragment())
                    .commitNowAllowingStateLoss();
            cameraShown = true;
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a dialog that asks for camera permission, or leads to the app settings
     * page when the permission was already requested and denied
     */
     private void showPermissionDialog() {
        View dialogView = View.inflate(getActivity(), R.layout.aw, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setCancelable(false).show();
        dialogView.findViewById(R.id.cd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.il).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    dialog.dismiss();
                    // When the system wants a rationale, the dialog itself served as it, so the
                    // permission is requested again.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                        PrefsHelper.putBoolean("camera_requested", true);
                    } else if (PrefsHelper.getBoolean("camera_requested", false)) {
                        AppSettingsUtil.openAppSettings(getActivity().getPackageName(), getActivity());
                    } else {
                        // First request ever, so the preference is set to route later attempts
                        // through the branches above.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                        PrefsHelper.putBoolean("camera_requested", true);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 18) {
            // An empty result array, as for an interrupted request, leaves the hint fragment in
            // place.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CameraPreviewFragment camera = new CameraPreviewFragment();
                // Reuses the margin computed in onViewCreated so the preview lines up with the
                // hint text.
                camera.setScanMode(((RelativeLayout.LayoutParams) hintText.getLayoutParams()).topMargin);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.c5, camera)
                        .commitNowAllowingStateLoss();
                cameraShown = true;
            }
        }
    }
}
