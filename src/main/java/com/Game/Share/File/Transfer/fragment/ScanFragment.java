/*
 * Runs the device-scan screen: an animated ScanView while ScanActivityNew searches, found devices
 * in a horizontal RecyclerView, and an empty state when the scan ends. Devices arrive from the
 * cached WifiUtils list and from the DeviceScanListener callbacks, which are registered in
 * onCreateView and cleared in onDestroyView. Every source is merged into DeviceAdapter's list,
 * which is shown through showDeviceList. scanStopped is set by showEmptyState and cleared only by
 * the retry button, and while set it makes the callbacks drop results. Layout runs in a fixed
 * order: captureRects records the original positions, alignScanViewToContainer stretches the scan
 * view and arms animationPending, and the first showDeviceList afterwards shrinks it back.
 */
package com.Game.Share.File.Transfer.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivityNew;
import com.Game.Share.File.Transfer.WebShareExpActivity;
import com.Game.Share.File.Transfer.WebShareModeSelectActivity;
import com.Game.Share.File.Transfer.adapter.CommonViewHolder;
import com.Game.Share.File.Transfer.bean.DeviceIcons;
import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.info.Device;
import com.Game.Share.File.Transfer.view.ScanView;
import com.Game.Share.File.Transfer.wifi.connection.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import app.transfer.DeviceScanListener;
import app.transfer.IpUtils;
import app.transfer.LogUtils;

/*
设备扫描界面
 */
public class ScanFragment extends BaseFragment implements View.OnClickListener, DeviceScanListener {
    public DeviceAdapter deviceAdapter;
    public RecyclerView deviceList;
    public ScanView scanView;
    private View scanContainer;
    private TextView titleText;
    private View searchingView;
    private View emptyView;
    /**
     * Screen-coordinate rects of scanView and scanContainer, taken by captureRects.
     * animateScanView does nothing while buttonRect is null.
     */
    private Rect scanViewRect;
    private Rect buttonRect;
    /**
     * Set by alignScanViewToContainer and cleared by animateScanView, so the shrink animation runs
     * at most once per stretch.
     */
    private boolean animationPending;
    /**
     * True from showEmptyState until the retry click. While true, onDeviceFound and
     * onDevicesUpdated return without touching the list.
     */
    private boolean scanStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers as the listener before the view exists. onDestroyView sets the listener back
        // to null so callbacks stop reaching this fragment.
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).setDeviceListener(this);
        }
        return inflater.inflate(R.layout.bi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanView = view.findViewById(R.id.l4);

        scanView.setSpeedFactor(2);
        scanContainer = view.findViewById(R.id.ja);
        titleText = view.findViewById(R.id.oi);
        searchingView = view.findViewById(R.id.l5);
        emptyView = view.findViewById(R.id.ki);
        deviceList = view.findViewById(R.id.kf);
        deviceAdapter = new DeviceAdapter();
        deviceList.setLayoutManager(new SmoothLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        deviceList.setAdapter(deviceAdapter);
        view.findViewById(R.id.kg).setOnClickListener(this);
        View entryView = view.findViewById(R.id.lz);
        entryView.setOnClickListener(this);
        // The web-share entry is hidden when the activity reports a network error, and onClick
        // ignores taps on it while it is INVISIBLE.
        if (getActivity() instanceof ScanActivityNew && ((ScanActivityNew) getActivity()).hasNetError()) {
            entryView.setVisibility(View.INVISIBLE);
        }

        Bundle args = getArguments();
        // A timeout argument of 2 goes straight to the empty state without starting a scan. The
        // work is posted so that the rects and the container size are read after the view is
        // attached, not inside onViewCreated.
        if (args != null && args.getInt("timeout", 0) == 2) {
            scanView.post(new Runnable() {
                @Override
                public void run() {
                    captureRects();
                    alignScanViewToContainer();
                    showEmptyState();
                }
            });
            return;
        }

        notifyScanStarted();
        setActivityTitle(R.string.hr);

        scanView.post(new Runnable() {
            @Override
            public void run() {
                // Rects are captured before any alignment, so they hold the original positions
                // that animateScanView later animates back to.
                scanView.startScan();
                captureRects();

                // 获取局域网扫描到的设备
                List<Device> lastList = WifiUtils.getDevices();
                LogUtils.log("jflajld", "scan list: " + lastList);
                setDevices(lastList);


                // A null or empty list from WifiUtils.getDevices leaves the adapter empty, so the
                // scan view is aligned to the container.
                if (deviceAdapter.isEmpty()) {
                    alignScanViewToContainer();
                }
            }
        });
    }


    /**
     * Called for every accepted device, duplicates included, and for every non-empty list update,
     * so the activity's stopScanning can run many times in one scan.
     */
    public void notifyDeviceFound() {
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).stopScanning();
        }
    }

    public void notifyScanStarted() {
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).startScanning();
        }
    }

    /**
     * The retry click calls this before notifyScanStarted, so the activity resets before scanning
     * again.
     */
    public void notifyScanStopped() {
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).resetScanning();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // scanView can be null here if onViewCreated never ran.
        if (scanView != null) {
            scanView.stopScan();
        }
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).setDeviceListener(null);
        }
    }

    /**
     * Runs at most once per alignScanViewToContainer and needs captureRects to have run first. It
     * moves the scan view, which was stretched over the container, back to the size and centre it
     * had when captured. Example: a container 240 wide at left 0 and a scan view 145 wide at left
     * 300 give scaleWidth = 145/240 ≈ 0.60. They also give x = 445 - 240 + 95/2 = 252, putting the centre
     * at 120 + 252 = 372. The 145/240 ratio is the fallback when a captured rect has zero size.
     */
    private void animateScanView() {
        if (buttonRect == null || !animationPending) {
            return;
        }
        animationPending = false;
        int lastHeight = buttonRect.height(), lastWidth = buttonRect.width();
        int currentHeight = scanViewRect.height(), currentWidth = scanViewRect.width();
        float scaleWidth = lastWidth == 0 ? 145.0f / 240 : currentWidth * 1.0f / lastWidth;
        float scaleHeight = lastHeight == 0 ? 145.0f / 240 : currentHeight * 1.0f / lastHeight;
        // x, y
        int x = scanViewRect.right - buttonRect.right +
                (lastWidth - currentWidth) / 2;
        // The vertical offset is negated when animated. Example: a container with top 100 and
        // height 240, and a scan view with top 400 and height 145, give y = 100 - 400 + 47 = -253.
        // translationY then goes to 253, moving the centre from 220 to 473, close to the captured
        // 472.5.
        int y = buttonRect.top - scanViewRect.top + (lastHeight - currentHeight) / 2;

        ObjectAnimator moveY = ObjectAnimator.ofFloat(scanView, "translationY", 0, -y);
        ObjectAnimator moveX = ObjectAnimator.ofFloat(scanView, "translationX", 0, x);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(scanView, "scaleX", 1f, scaleWidth);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(scanView, "scaleY", 1f, scaleHeight);

        AnimatorSet animatorSet = new AnimatorSet();
        // All four properties animate together over 200 ms, starting from the stretched layout.
        animatorSet.setDuration(200);
        animatorSet.playTogether(moveX, moveY, scaleX, scaleY);
        animatorSet.start();
    }

    /**
     * Gives the scan view the container's size and margins, centred horizontally below the title,
     * and drops ALIGN_PARENT_RIGHT. Both views must have RelativeLayout params. If the container
     * has not been laid out yet, its width and height are 0.
     */
    public void alignScanViewToContainer() {
        int width = scanContainer.getWidth();
        int height = scanContainer.getHeight();
        RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) scanContainer.getLayoutParams();
        RelativeLayout.LayoutParams scanLp = (RelativeLayout.LayoutParams) scanView.getLayoutParams();
        scanLp.width = width;
        scanLp.height = height;
        scanLp.leftMargin = containerLp.leftMargin;
        scanLp.topMargin = containerLp.topMargin;
        scanLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        scanLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        scanLp.addRule(RelativeLayout.BELOW, R.id.oi);
        scanView.requestLayout();

        animationPending = true;
    }

    public void captureRects() {
        scanViewRect = new Rect();
        // If a view is not visible, its rect stays empty. The resulting zero size triggers the
        // fallback ratio in animateScanView.
        scanView.getGlobalVisibleRect(scanViewRect);
        buttonRect = new Rect();
        scanContainer.getGlobalVisibleRect(buttonRect);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Retry clears scanStopped first so the callbacks accept results again, then restores the
        // scanning UI, then resets and restarts scanning in the activity.
        if (vid == R.id.kg) {
            scanStopped = false;
            showScanning();
            notifyScanStopped();
            notifyScanStarted();
        } else if (v.getId() == R.id.lz && v.getVisibility() != View.INVISIBLE) {
            boolean entry = false;
            if (getActivity() instanceof ScanActivityNew) {
                entry = ((ScanActivityNew) getActivity()).isEntry();
            }
            startActivity(new Intent(getActivity(),
                    WebShareExpActivity.isExpPageShown() ? WebShareModeSelectActivity.class : WebShareExpActivity.class)
                    .putExtra("entry", entry).putExtra("source", 1));
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        LogUtils.log("jflajld", "device: " + device);
        if (scanStopped) {
            return;
        }
        if (device == null) {
            return;
        }
        // Runs before the duplicate check, so the activity is notified even for devices that are
        // then dropped.
        notifyDeviceFound();
        List<Device> devices = deviceAdapter.getDevices();
        if (devices != null) {
            for (Device known : devices) {
                if (TextUtils.equals(known.getAddress(), device.getAddress())) {
                    return;
                }
                // The second comparison ignores double quotes, so the addresses "\"abc\"" and
                // "abc" count as the same device. A match drops the new device.
                if (TextUtils.equals(known.getAddress().replaceAll("\\\"", ""),
                        device.getAddress().replaceAll("\\\"", ""))) {
                    return;
                }

            }
            // Appends in place to the list the adapter holds. A new list is created only when the
            // adapter has none.
            devices.add(device);
        } else {
            devices = new ArrayList<>();
            devices.add(device);
            deviceAdapter.setDevices(devices);
        }
        deviceAdapter.notifyDataSetChanged();
        if (!deviceAdapter.isEmpty()) {
            showDeviceList();
        }
    }

    public void setDevices(List<Device> devices) {
        mergeDevices(devices);
        if (!deviceAdapter.isEmpty()) {
            showDeviceList();
        }
    }

    /**
     * A null input leaves the list unchanged. The input is copied so the adapter never holds the
     * caller's list. When a list already exists, every type-0 device is removed and the whole new
     * list is appended, so type-0 entries are replaced on each update while other types stay.
     * Example: [A type 0, B type 1] merged with [C type 0] becomes [B, C], and an empty update
     * leaves [B].
     */
    private void mergeDevices(List<Device> devices) {
        if (devices == null) {
            return;
        }
        List<Device> newDevices = new ArrayList<Device>(devices);
        List<Device> currentDevices = deviceAdapter.getDevices();
        if (currentDevices == null) {
            deviceAdapter.setDevices(newDevices);
        } else {
            List<Device> toRemove = new ArrayList<>();
            for (Device existing : currentDevices) {
                if (existing.getType() == 0) {
                    toRemove.add(existing);
                }
            }
            currentDevices.removeAll(toRemove);
            currentDevices.addAll(newDevices);
        }

        currentDevices = deviceAdapter.getDevices();
        if (currentDevices != null) {
            // Every device that is not type 1 gets its name and icon from the activity's record
            // for its address, when one exists.
            for (Device device : currentDevices) {
                if (device.getType() != 1) {
                    DeviceInfo info = findDeviceInfo(device.getAddress());
                    if (info != null) {
                        device.setName(info.name);
                        device.setIconType(info.iconType);
                    }
                }
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null whenever the host is not a ScanActivityNew.
     */
    public DeviceInfo findDeviceInfo(String ip) {
        if (getActivity() instanceof ScanActivityNew) {
            return ((ScanActivityNew) getActivity()).findTransferItem(ip);
        }
        return null;
    }

    public void onDeviceSelected(Device device) {
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).notifyDeviceSelected(device);
        }
    }

    @Override
    public void onDevicesUpdated(List<Device> devices) {
        LogUtils.log("jflajld", "device list: " + devices);
        if (scanStopped) {
            return;
        }
        // A null or empty update does not stop the activity's scan, but it still passes through
        // setDevices. An empty update clears the type-0 devices; a null one changes nothing.
        if (devices != null && devices.size() > 0) {
            notifyDeviceFound();
        }
        setDevices(devices);
    }

    @Override
    public void onScanFinished() {
        showEmptyState();
    }

    /**
     * Besides swapping the views, this sets scanStopped, so later scan callbacks are dropped until
     * retry.
     */
    public void showEmptyState() {
        scanStopped = true;
        titleText.setText(R.string.h0);
        setActivityTitle(R.string.h0);
        scanView.stopScan();
        scanView.setVisibility(View.GONE);
        searchingView.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void setActivityTitle(int id) {
        if (getActivity() instanceof ScanActivityNew) {
            ((ScanActivityNew) getActivity()).setTitle2(getString(id));
        }
    }

    private void showScanning() {
        titleText.setText(R.string.hr);
        setActivityTitle(R.string.hr);
        searchingView.setVisibility(View.VISIBLE);

        scanView.setVisibility(View.VISIBLE);
        scanView.startScan();
        deviceList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showDeviceList() {
        titleText.setText(R.string.hr);
        setActivityTitle(R.string.hr);
        scanView.setVisibility(View.VISIBLE);
        scanView.startScan();
        // Does nothing unless alignScanViewToContainer armed it since the last run.
        animateScanView();
        searchingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);
        // The auto-scroll happens only while the activity's toolbar flag is enabled, and a
        // successful scroll disables the flag, so later updates do not scroll again.
        if (getActivity() instanceof ScanActivityNew && !((ScanActivityNew) getActivity()).getToolbarEnabled()) {
            return;
        }
        deviceList.post(new Runnable() {
            @Override
            public void run() {
                deviceList.removeCallbacks(this);
                // The post can run after the fragment is gone, so the active check comes before
                // the list is used.
                if (!isFragmentActive()) {
                    return;
                }
                // No scroll when the list is empty or when the last item is already fully visible.
                if (deviceAdapter.getItemCount() == 0 ||
                        deviceAdapter.getItemCount() - 1 ==
                                ((LinearLayoutManager) deviceList.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                    return;
                }
                deviceList.smoothScrollToPosition(deviceAdapter.getItemCount() - 1);
                if (getActivity() instanceof ScanActivityNew) {
                    ((ScanActivityNew) getActivity()).setToolbarEnabled(false);
                }
            }
        });
    }

    /**
     * Scrolls at 100 / densityDpi ms per pixel. At 480 dpi that is about 0.21 ms per pixel, so
     * 1000 px take about 208 ms.
     */
    static class SmoothLinearLayoutManager extends LinearLayoutManager {

        public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // The superclass call starts the default scroller. startSmoothScroll then stops it if
            // it is still running and runs the slower one.
            super.smoothScrollToPosition(recyclerView, state, position);
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return 100f / displayMetrics.densityDpi;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }


    /**
     * Holds the device list by reference. ScanFragment mutates that same list through getDevices
     * and then calls notifyDataSetChanged itself.
     */
    class DeviceAdapter extends RecyclerView.Adapter<CommonViewHolder> implements View.OnClickListener {

        private List<Device> devices;

        public List<Device> getDevices() {
            return devices;
        }

        public void setDevices(List<Device> devices) {
            this.devices = devices;
        }

        public boolean isEmpty() {
            return devices == null || devices.isEmpty();
        }

        @Override
        public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bh, parent, false));
        }

        @Override
        public void onBindViewHolder(CommonViewHolder holder, int position) {
            Device device = devices.get(position);
            ImageView deviceIconView = holder.findImageView(R.id.cu);
            TextView deviceNameView = holder.findTextView(R.id.i9);
            // For type 0, an address that starts with "AndroidShare" or is an IP address takes its
            // name and icon from the activity's record, falling back to the raw address and icon
            // bi. Other type-0 devices use their stored name and icon type.
            if (device.getType() == 0) {
                String address = device.getAddress();
                if (address.startsWith("AndroidShare") || IpUtils.isIpAddress(address)) {
                    DeviceInfo deviceInfo = findDeviceInfo(address);
                    deviceNameView.setText(deviceInfo != null ? deviceInfo.name : address);
                    deviceIconView.setImageResource(deviceInfo != null ? DeviceIcons.getIconRes(deviceInfo.iconType) : R.mipmap.bi);
                } else {
                    deviceNameView.setText(device.getName());
                    deviceIconView.setImageResource(DeviceIcons.getIconRes(device.getIconType()));
                }
            } else {
                // For types other than 0, a null name falls back to the P2P device name and icon
                // bi. A device with a name uses its own icon type.
                deviceNameView.setText(device.getName() == null ? device.getP2pDevice()
                        .deviceName : device.getName());
                deviceIconView.setImageResource(device.getName() != null ? DeviceIcons.getIconRes(device.getIconType())
                        : R.mipmap.bi);
            }
            // The Device stored as the tag is what onClick passes on to onDeviceSelected.
            holder.getItemView().setTag(device);
            holder.getItemView().setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof Device) {
                onDeviceSelected((Device) tag);
            }
        }
    }
}
