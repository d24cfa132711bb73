/*
 * Asks for camera permission before the camera preview can appear. Its button opens a
 * non-cancelable dialog whose confirm action either requests the permission or opens the app's
 * settings page. When a request with code 18 comes back granted, it swaps itself for a
 * CameraPreviewFragment in its parent fragment's container.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.Game.Share.File.Transfer.R;

import app.transfer.PrefsHelper;
import app.transfer.AppSettingsUtil;

public class PermissionHintFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ep, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.l3).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.l3) {
            showCameraPermissionDialog();
        }
    }

    private void showCameraPermissionDialog() {
        View dialogLayout = View.inflate(getActivity(), R.layout.aw, null);
        // With setCancelable(false), only the two buttons below close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogLayout).setCancelable(false).show();
        dialogLayout.findViewById(R.id.cd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialogLayout.findViewById(R.id.il).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    dialog.dismiss();
                    // The system returns false both before the first request and after the user
                    // chose not to be asked again; the "camera_requested" flag tells these apart,
                    // sending only the second case to app settings.
                    if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                        // Code 18 must match the check in onRequestPermissionsResult.
                        requestPermissions(new String[]{"android.permission.CAMERA"}, 18);
                        PrefsHelper.putBoolean("camera_requested", true);
                    } else {
                        if (PrefsHelper.getBoolean("camera_requested", false)) {
                            AppSettingsUtil.openAppSettings(getActivity().getPackageName(), getActivity());
                        } else {
                            requestPermissions(new String[]{"android.permission.CAMERA"}, 18);
                            PrefsHelper.putBoolean("camera_requested", true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 18) {
            // An interrupted request delivers an empty array, hence the length check; a denial
            // leaves this fragment in place.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Requires this fragment to be added as a child of another fragment whose child
                // manager owns the R.id.c5 container.
                Fragment parent = getParentFragment();
                // Applies the swap immediately and does not throw if the result arrives after
                // state was saved.
                parent.getChildFragmentManager().beginTransaction()
                        .replace(R.id.c5, new CameraPreviewFragment())
                        .commitNowAllowingStateLoss();
            }
        }
    }

}
