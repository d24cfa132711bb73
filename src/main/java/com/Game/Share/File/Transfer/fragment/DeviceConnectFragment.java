/*
 * Lets the user join a device in one of two ways: by typing a password for the ssid passed in the
 * arguments, or by scanning a QR code. Either way, the result goes to the host activity as a
 * Device. On API 23+, scanning first passes through a camera-permission dialog and a runtime
 * request. While the view exists, a receiver listens for Bluetooth discovery results. When a found
 * device's name parses to an id equal to the ssid, discovery stops and the Server service is
 * started to connect. A global layout listener on the window's decor view watches the visible
 * height to detect the soft keyboard and grows a spacer so the form can scroll above it. The
 * receiver and the layout listener are both added while the view is built and removed in
 * onDestroyView.
 */
package com.Game.Share.File.Transfer.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.QRScanActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.ScanActivityNew;
import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.info.Device;

import app.transfer.LogUtils;
import app.transfer.PrefsHelper;
import app.transfer.AppSettingsUtil;
import app.transfer.DensityUtil;
import app.transfer.DeviceNameParser;

import xyz.alsanex.sharesdk.sockets.Server;

/**
 * 连接设备
 */

public class DeviceConnectFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Created and registered in onCreateView and unregistered in onDestroyView; it calls back into
     * onBluetoothDeviceFound.
     */
    private BluetoothFoundReceiver foundReceiver;
    private EditText passwordEdit;
    /**
     * Target network id from the "ssid" argument, used for the typed-password connection and
     * matched against parsed Bluetooth names; it stays null when there are no arguments.
     */
    private String ssid;
    /**
     * Last visible window height that counted as a keyboard change. It starts at 0, so the first
     * layout pass counts as a keyboard hide and records the real height.
     */
    private int lastWindowHeight;
    /**
     * Its height is the extra room added below the form while the keyboard is up.
     */
    private View keyboardSpacer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ssid = bundle.getString("ssid");
        }
    }


    /**
     * Does nothing once the fragment is detached. On API 23+ without the camera grant it shows the
     * explanation dialog instead of requesting directly; otherwise the scanner opens with request
     * code 35, which onActivityResult handles.
     */
    private void scanQrCode() {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    //請求權限
                    showCameraPermissionDialog();
                } else {
                    startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
                }
            } else {
                startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
            }
        }
    }

    private void showCameraPermissionDialog() {
        View dialogView = View.inflate(getActivity(), R.layout.aw, null);
        // The dialog is not cancelable, so the user leaves it only through one of its two buttons.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(false).show();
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
                    // When a rationale is due, a plain request is made. When no rationale is due
                    // and the "camera_requested" flag shows an earlier request, this is the state
                    // the platform reports after a "don't ask again" denial, so the app settings
                    // screen opens instead. On the very first request the flag is still false, so
                    // the request is made and the flag set.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                        PrefsHelper.putBoolean("camera_requested", true);
                    } else {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request code 18 opens the scanner; any other result, including other
        // request codes or an empty result array, shows the toast.
        if (requestCode == 18 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(getActivity(), QRScanActivity.class), 35);
        } else {
            Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns "ssid", "pwd" and "name" extras; a missing one arrives as null, and
        // the literal "null" (a receiver without a password) means no password too.
        if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            String pwd = data.getStringExtra("pwd");
            connectDevice(data.getStringExtra("ssid"), pwd == null || pwd.equals("null") ? null : pwd, data.getStringExtra("name"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        foundReceiver = new BluetoothFoundReceiver(this);
        // Registered together with the view, which matches the unregister in onDestroyView.
        getActivity().registerReceiver(foundReceiver, foundReceiver.filter);

        Activity activity = getActivity();
        // Only a ScanActivityNew host gets the white toolbar and an empty title; other hosts keep
        // their own.
        if (activity instanceof ScanActivityNew) {
            ((ScanActivityNew) activity).setToolbarColor(Color.WHITE);
            ((ScanActivityNew) activity).setTitle2("");
        }
        return inflater.inflate(R.layout.c_, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Unregistering balances onCreateView, and the layout listener is removed from the
            // same decor view it was added to, so keyboard callbacks stop once the view is gone.
            getActivity().unregisterReceiver(foundReceiver);
            Window window = getActivity().getWindow();
            if (window != null && window.getDecorView() != null) {
                window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.l3).setOnClickListener(this);
        view.findViewById(R.id.il).setOnClickListener(this);
        passwordEdit = view.findViewById(R.id.e1);

        Bundle bundle = getArguments();
        // With "new_scan", the title block height becomes status bar height plus toolbar height
        // plus 50dp, all in pixels.
        if (bundle != null && bundle.containsKey("new_scan")) {
            View titleLayout = view.findViewById(R.id.ja);
            titleLayout.getLayoutParams().height = DensityUtil.getStatusBarHeight(getResources()) + DensityUtil.getToolbarHeight(getContext()) + DensityUtil.dpToPx(getContext(), 50);
            titleLayout.requestLayout();
        }
        keyboardSpacer = view.findViewById(R.id.bi);
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null && window.getDecorView() != null) {
                // Listening on the decor view reports window size changes caused by the keyboard;
                // each callback goes to onGlobalLayout.
                window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // Host styling is applied at attach time, before the view exists, and the invite control
        // is hidden for this screen.
        if (activity instanceof ScanActivityNew) {
            ((ScanActivityNew) activity).setToolbarTitleColor(Color.parseColor("#565555"));
            ((ScanActivityNew) activity).setHomeIndicator(R.drawable.c0);
            ((ScanActivityNew) activity).setInviteVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Clearing the light-status-bar flag makes the status bar icons draw light. This runs only
        // on API 23+, where that flag exists, and only for the "new_scan" variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (bundle != null && bundle.containsKey("new_scan"))) {
            if (getActivity() != null) {
                View decorView = getActivity().getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // An empty password field ignores the tap. The name is null because only the QR flow
        // supplies one.
        if (v.getId() == R.id.il) {
            if (!TextUtils.isEmpty(passwordEdit.getText())) {
                connectDevice(ssid, passwordEdit.getText().toString(), null);
            }
        } else if (v.getId() == R.id.l3) {
            //扫码
            scanQrCode();
        }
    }

    /**
     * Builds a Device from the three values and passes it to whichever scan activity hosts the
     * fragment; any other host, or no host, drops it.
     */
    private void connectDevice(String ssid, String pwd, String name) {
        FragmentActivity activity = getActivity();
        Device device = new Device();
        device.setSsid(ssid);
        device.setPassword(pwd);
        device.setName(name);

        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).onDeviceSelected(device);
        } else if (activity instanceof ScanActivityNew) {
            ((ScanActivityNew) activity).notifyDeviceSelected(device);
        }
    }

    /**
     * Devices with no name, or with a name DeviceNameParser cannot parse, are skipped. Discovery
     * is cancelled before connecting so the scan does not keep running during the connection
     * attempt.
     */
    public void onBluetoothDeviceFound(BluetoothDevice device) {
        String devName = device.getName();
        if (devName != null) {
            DeviceInfo deviceInfo = DeviceNameParser.parseDeviceInfo(devName);
            if (deviceInfo != null) {
                if (deviceInfo.id.equals(ssid)) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                    startBluetoothConnect(device);
                }
            }
        }
    }

    private void startBluetoothConnect(BluetoothDevice device) {
        // The Server service receives the device as a Parcelable extra with the "connect_bt_pwd"
        // action.
        getActivity().startService(new Intent(getActivity(), Server.class)
                .setAction("connect_bt_pwd").putExtra("device", device));
    }

    /**
     * A static nested class that holds an explicit fragment reference. Its filter matches only
     * ACTION_FOUND, and the action is checked again before the extra is used.
     */
    static class BluetoothFoundReceiver extends BroadcastReceiver {
        private DeviceConnectFragment fragment;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        BluetoothFoundReceiver(DeviceConnectFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handleFoundIntent(context, intent);
        }

        private void handleFoundIntent(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // Only a BluetoothDevice extra is passed on; a null extra or another type is
                // ignored.
                Parcelable extra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (extra instanceof BluetoothDevice) {
                    fragment.onBluetoothDeviceFound((BluetoothDevice) extra);
                }
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Compares the visible display frame height with the last recorded one. A shrink of 200 px
        // or more counts as the keyboard showing, and a growth of 200 px or more counts as hiding;
        // smaller changes are not recorded. Example: from 1800, a drop to 1100 (700 px) means
        // shown, and a return to 1800 means hidden.
        Rect visibleFrame = new Rect();
        Activity activity = getActivity();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        int visibleHeight = visibleFrame.height();
        if (lastWindowHeight != visibleHeight) {
            if ((lastWindowHeight - visibleHeight) >= 200) {
                lastWindowHeight = visibleHeight;
                LogUtils.log("fojewfj", "show");
                onKeyboardShown();
            } else if ((visibleHeight - lastWindowHeight) >= 200) {
                lastWindowHeight = visibleHeight;
                LogUtils.log("fojewfj", "hide");
                onKeyboardHidden();
            }
        }
    }

    private void onKeyboardShown() {
        ViewGroup.LayoutParams layoutParams = keyboardSpacer.getLayoutParams();
        // The spacer takes the R.dimen.it height. The scroll is posted so it runs after the
        // relayout, and fullScroll assumes the fragment's root view is a ScrollView.
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.it);
        keyboardSpacer.requestLayout();

        getView().post(new Runnable() {
            @Override
            public void run() {
                getView().removeCallbacks(this);
                ((ScrollView) getView()).fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void onKeyboardHidden() {
        ViewGroup.LayoutParams layoutParams = keyboardSpacer.getLayoutParams();
        // Collapsing the spacer to 0 removes the extra room; the scroll position is left as it is.
        layoutParams.height = 0;
        keyboardSpacer.requestLayout();
    }
}
