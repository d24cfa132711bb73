/*
 * Drives the send screen. It puts a retry or device-scan child fragment in place according to the
 * "timeout" argument and wires the QR scan, invite and send-to-PC buttons. It bridges to
 * ScanActivity: it registers itself as the activity's DeviceScanListener and forwards those
 * callbacks to its own listener, and it reports status text, found devices and scan start and
 * dismissal back to the activity. The QR path runs from a one-time guide sheet shown after a 7 s
 * delay, through a camera permission check, to QRScanActivity under request code 35, whose result
 * becomes a Device. The shared handler holds the pending guide and is cleared when a scan starts
 * and when the view is destroyed.
 */
package com.Game.Share.File.Transfer.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.InviteActivity;
import com.Game.Share.File.Transfer.QRScanActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.WebShareExpActivity;
import com.Game.Share.File.Transfer.WebShareModeSelectActivity;
import com.Game.Share.File.Transfer.info.Device;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import app.transfer.Analytics;
import app.transfer.DeviceNameParser;
import app.transfer.DeviceScanListener;
import app.transfer.AppSettingsUtil;
import app.transfer.IpUtils;
import app.transfer.PrefsHelper;

public class SendFragment extends BaseFragment implements View.OnClickListener, DeviceScanListener {

    private View qrButton;
    private TextView inviteButton;
    private View pcButton;
    public BottomSheetDialog guideDialog;
    /**
     * Used only for the delayed guide. removeCallbacksAndMessages(null) cancels it.
     */
    public Handler handler = new Handler();
    /**
     * When false, showGuideDialog does nothing.
     */
    private boolean autoShowGuide = true;
    /**
     * Receives the scan callbacks forwarded from ScanActivity. When null, those callbacks are
     * dropped.
     */
    private DeviceScanListener listener;


    public void setAutoShowGuide(boolean autoShowGuide) {
        this.autoShowGuide = autoShowGuide;
    }

    public void setListener(DeviceScanListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the guide sheet at most once across launches, because the preference flag is set as
     * soon as it is shown. notifyScanStarted is paired with notifyScanDismissed from the dismiss
     * listener. The scan button dismisses first and then starts a scan, which reports started
     * again.
     */
    public void showGuideDialog() {
        boolean guideShown = PrefsHelper.getBoolean("qr_scan_showed", false);
        if (isFragmentActive() && autoShowGuide && !guideShown) {
            notifyScanStarted();
            guideDialog = new BottomSheetDialog(getActivity());
            View guideView = View.inflate(getActivity(), R.layout.f1, null);
            guideDialog.setContentView(guideView);
            guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    notifyScanDismissed();
                }
            });
            guideDialog.show();

            PrefsHelper.putBoolean("qr_scan_showed", true);
            guideView.findViewById(R.id.l3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideDialog.dismiss();
                    startQrScan();
                }
            });

            guideView.findViewById(R.id.cd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideDialog.dismiss();
                }
            });

            guideView.findViewById(R.id.gm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Click_Send", "Window_Invite");
                    // The invite button leaves the sheet open and only starts the activity while
                    // the fragment is active.
                    if (isFragmentActive()) {
                        startActivity(new Intent(v.getContext(), InviteActivity.class));
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Registered here and cleared in onDestroyView, so the activity reports scan events only
        // while this view exists.
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).setDeviceScanListener(this);
        }
        return inflater.inflate(R.layout.cf, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.hr));

        Bundle bundle = getArguments();
        // A missing bundle or missing key gives 0. A value of 1 shows retry without a guide and
        // logs a retry view, 2 shows retry and schedules the guide, and any other value shows the
        // device scan and schedules the guide. commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        int status = bundle == null ? 0 : bundle.getInt("timeout");
        if (status == 1) {
            getChildFragmentManager().beginTransaction().replace(R.id.ou, new RetryFragment()).commitAllowingStateLoss();
            Analytics.logEvent("ScreenView", "SendView_Retry");
        } else if (status == 2) {
            getChildFragmentManager().beginTransaction().replace(R.id.ou, new RetryFragment()).commitAllowingStateLoss();
            scheduleGuide();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.ou, new DeviceScanFragment()).commitAllowingStateLoss();
            scheduleGuide();
        }
        qrButton = view.findViewById(R.id.l3);
        qrButton.setOnClickListener(this);
        inviteButton = view.findViewById(R.id.gm);
        inviteButton.setOnClickListener(this);
        pcButton = view.findViewById(R.id.nm);
        pcButton.setOnClickListener(this);
    }

    @Override
    public void setStatusText(int resId) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).showStatus(getString(resId));
        }
    }

    public void notifyDeviceFound(Device device) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).addDevice(device);
        }
    }

    /**
     * Cancels any pending guide first. From API 23 the camera permission must already be granted,
     * otherwise the explanation dialog is shown. Request code 35 is matched in onActivityResult.
     * Does nothing when detached.
     */
    public void startQrScan() {
        if (getActivity() != null) {
            handler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
                    notifyScanStarted();
                } else {
                    showCameraPermissionDialog();
                }
            } else {
                startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
                notifyScanStarted();
            }
        }
    }

    private void notifyScanStarted() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).onScanStarted();
        }
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Request code 18 is matched
     * in onRequestPermissionsResult.
     */
    private void showCameraPermissionDialog() {
        View dialogView = View.inflate(getActivity(), R.layout.aw, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setCancelable(false)
                .show();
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
                    // A true rationale means the user denied before without blocking the prompt,
                    // so the request is repeated. When it is false but a request was already made,
                    // the system will not prompt again, so app settings are opened. When nothing
                    // was ever requested, the first request is made.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                        PrefsHelper.putBoolean("camera_requested", true);
                    } else {
                        // Check if we've asked before
                        if (PrefsHelper.getBoolean("camera_requested", false)) {
                            AppSettingsUtil.openAppSettings(getActivity().getPackageName(), getActivity());
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                            PrefsHelper.putBoolean("camera_requested", true);
                        }
                    }
                }
            }
        });
    }

    /**
     * After 7000 ms, clears any other pending callbacks and tries the guide, which still checks
     * autoShowGuide, the shown flag and isFragmentActive.
     */
    private void scheduleGuide() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                showGuideDialog();
            }
        }, 7000L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is checked for length before index 0 is read, because an interrupted
        // request can return it empty.
        if (requestCode == 18 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
            notifyScanStarted();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful QR result builds a device, and every other result reports the scan as
        // dismissed. Type is 1 when the scanned ssid is an IP address and 0 otherwise. The text
        // "null" counts as no password. Without an explicit name, a non-empty, non-IP ssid is
        // parsed into a name and an icon type when DeviceNameParser returns a pair.
        if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            String pwd = data.getStringExtra("pwd");
            String ssid = data.getStringExtra("ssid");
            String name = data.getStringExtra("name");
            Device device = new Device();
            device.setType(IpUtils.isIpAddress(ssid) ? 1 : 0);
            device.setSsid(ssid);
            device.setPassword(pwd == null || pwd.equals("null") ? null : pwd);
            if (name != null) {
                device.setName(name);
            } else {
                if (!IpUtils.isNullOrEmpty(ssid) && !IpUtils.isIpAddress(ssid)) {
                    Pair<String, Integer> pair = DeviceNameParser.parse(ssid);
                    if (pair != null) {
                        device.setName(pair.first);
                        device.setIconType(pair.second);
                    }
                }
            }
            notifyDeviceFound(device);
        } else {
            notifyScanDismissed();
        }
    }

    public void notifyScanDismissed() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).onScanDismissed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).setDeviceScanListener(null);
        }
        // The guide is dismissed here only when it is still showing and the fragment is active.
        if (guideDialog != null && guideDialog.isShowing() && isFragmentActive()) {
            guideDialog.dismiss();
            guideDialog = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.l3) {
            Analytics.logEvent("Click_Send", "Window_ScanQR");
            startQrScan();
        } else if (v.getId() == R.id.gm) {
            Analytics.logEvent("Click_Send", "SelectClick_Invite");
            startActivity(new Intent(getActivity(), InviteActivity.class));
        } else if (v.getId() == R.id.nm) {
            Analytics.logEvent("Click_Send", "SendToPC");
            boolean entryMode = false;
            FragmentActivity activity = getActivity();
            if (activity instanceof ScanActivity) {
                entryMode = ((ScanActivity) activity).isEntryMode();
            }
            // Opens the mode selection page once the intro page has been shown, and the intro page
            // otherwise. It passes the activity's entry mode (false outside ScanActivity) and
            // source 1.
            startActivity(new Intent(getActivity() , WebShareExpActivity.isExpPageShown() ? WebShareModeSelectActivity.class : WebShareExpActivity.class)
                    .putExtra("entry", entryMode)
                    .putExtra("source", 1));
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        // Each of the three scan callbacks is forwarded only when a listener is set.
        if (listener != null) {
            listener.onDeviceFound(device);
        }
    }

    @Override
    public void onDevicesUpdated(List<Device> devices) {
        if (listener != null) {
            listener.onDevicesUpdated(devices);
        }
    }

    @Override
    public void onScanFinished() {
        if (listener != null) {
            listener.onScanFinished();
        }
    }
}
