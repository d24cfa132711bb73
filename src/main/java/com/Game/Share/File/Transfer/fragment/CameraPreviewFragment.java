/*
 * Shows a camera preview that scans QR codes through CaptureHelper and turns a decoded
 * "ssid:password[:name]" string into a Device handed to a ScanActivityNew host. onViewCreated
 * positions the viewfinder and builds the helper, and the later lifecycle callbacks forward to it
 * in order: onCreate, onResume, onPause, onDestroy. Each decoded result arrives in
 * onResultCallback, which splits it and calls saveScannedDevice.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivityNew;
import com.Game.Share.File.Transfer.info.Device;
import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;

import app.transfer.IpUtils;
import app.transfer.DensityUtil;
import app.transfer.DeviceNameParser;

public class CameraPreviewFragment extends BaseFragment implements OnCaptureCallback {

    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private CaptureHelper captureHelper;
    private int scanMode;
    /**
     * Kept from onViewCreated so initCapture can find its child views.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.av, container, false);
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initCapture();
    }

    public void initCapture() {
        View layoutViewfinder = rootView.findViewById(R.id.fl);
        // With sample values of screen height 1920, R.dimen.in 200 px, R.dimen.ir 400 px and 10dp
        // = 30 px, the margin is (1920+200)/2 - 400 + 30 = 690. The 1.0f keeps the halving in
        // float, so an odd sum keeps its .5 until the final int cast truncates it.
        int topMargin = (int) (1.0f * (DensityUtil.getScreenHeight(getActivity()) + getResources().getDimensionPixelSize(R.dimen.in)) / 2 - getResources().getDimensionPixelSize(R.dimen.ir) + DensityUtil.dpToPx(getActivity(), 10f));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutViewfinder.getLayoutParams();
        layoutParams.topMargin = topMargin;
        layoutViewfinder.requestLayout();

        surfaceView = rootView.findViewById(R.id.nk);
        viewfinderView = rootView.findViewById(R.id.po);
        // The helper is built here, before onActivityCreated calls its onCreate; the fragment
        // lifecycle runs onViewCreated first, so captureHelper is set by then.
        captureHelper = new CaptureHelper(this, surfaceView, viewfinderView);
        captureHelper.setOnCaptureCallback(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        captureHelper.onCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (captureHelper != null)
            captureHelper.onDestroy();
    }

    /**
     * Does nothing unless the host is a ScanActivityNew; otherwise the scanned result is dropped.
     */
    private void saveScannedDevice(String address, String password, String name) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivityNew) {
            // The QR holds the receiver's network: address is its SSID and password is its password
            // (the literal "null" when it has none), which the connectors read.
            Device device = new Device();
            device.setSsid(address);
            device.setPassword(password == null || password.equals("null") ? null : password);
            if (name != null) {
                device.setName(name);
            } else {
                // Without a name, a non-IP address is parsed for a name and an avatar. IP
                // addresses keep no name.
                if (!IpUtils.isIpAddress(address)) {
                    // A null result leaves the device without a name or icon type.
                    Pair<String, Integer> nameAndIcon = DeviceNameParser.parse(address);
                    if (nameAndIcon != null) {
                        device.setName(nameAndIcon.first);
                        device.setIconType(nameAndIcon.second);
                    }
                }
            }
            ((ScanActivityNew) activity).notifyDeviceSelected(device);
        }
    }

    @Override
    public boolean onResultCallback(String result) {
        if (result != null) {
            if (result != null && result.contains(":")) {
                // String.split drops trailing empty strings, so "HomeNet:" yields one part and is
                // ignored, while "HomeNet::Bob" yields three parts with an empty password;
                // "HomeNet:pw123" gives SSID HomeNet, password pw123 and no name.
                String[] parts = result.split(":");
                // Part 0 is the SSID with newlines removed and part 1 the password. A third part
                // becomes the name; any other part count is ignored.
                if (parts.length == 2) {
                    saveScannedDevice(parts[0].replace("\n", ""), parts[1], null);
                } else if (parts.length == 3) {
                    saveScannedDevice(parts[0].replace("\n", ""), parts[1], parts[2]);
                }
            }
        }
        // Returns true for every result, including null and unparsable text.
        return true;
    }
}
