/*
 * Shows nearby devices as tappable items inside a ScanView while it scans, and passes the device
 * the user taps to the parent SendFragment. The list starts as a copy of the ScanActivity host's
 * devices. It then changes through the DeviceScanListener callbacks: onDeviceFound updates items
 * with a matching name in place, or appends the device and rebuilds, and onDevicesUpdated swaps
 * all type-0 devices and pushes the result back to the host. The fragment registers itself as the
 * SendFragment's listener in onViewCreated and clears that registration in onDestroyView. The
 * devices list and the tags on scanView's children must stay in step, because clicks and in-place
 * updates read the Device from each child's tag.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;
import com.Game.Share.File.Transfer.bean.DeviceInfo;
import com.Game.Share.File.Transfer.bean.DeviceIcons;
import com.Game.Share.File.Transfer.info.Device;
import com.Game.Share.File.Transfer.view.ScanView;

import java.util.ArrayList;
import java.util.List;

import app.transfer.Analytics;
import app.transfer.DeviceScanListener;
import app.transfer.PrefsHelper;

public class DeviceScanFragment extends BaseFragment implements DeviceScanListener {
    private ScanView scanView;
    /**
     * Each rebuild creates one child of scanView per entry, in this list's order, and tags the
     * child with that entry.
     */
    private List<Device> devices = new ArrayList<>();
    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.hr);
        statusText = view.findViewById(R.id.ll);
        // Must run after statusText is found, since it reads and rewrites that view's current
        // text.
        highlightQuotedText();
        ImageView avatar = view.findViewById(R.id.cu);
        // The avatar uses the stored "profile" int, or 0 if none is stored.
        avatar.setImageResource(DeviceIcons.getIconRes(PrefsHelper.getInt("profile", 0)));
        scanView = view.findViewById(R.id.l4);
        // The scan started here is stopped in onDestroyView.
        scanView.startScan();
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendFragment) {
            ((SendFragment) parentFragment).setListener(this);
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            List<Device> deviceList = ((ScanActivity) activity).getDevices();
            Log.i("fjlwefl", "onViewCreated: " + deviceList);
            // The host's devices are copied into this fragment's own list, not kept by reference.
            // The rebuild makes them visible at once.
            if (deviceList != null) {
                devices.clear();
                devices.addAll(deviceList);
                rebuildDeviceViews();
            }
        }
    }

    // Colors the text between the first opening and last closing quote.
    private void highlightQuotedText() {
        String fullText = statusText.getText().toString();
        int color = getResources().getColor(R.color.ag);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        SpannableString spannable = new SpannableString(fullText);
        int start = findOpenQuote(fullText);
        int end = findCloseQuote(fullText);
        // The pre-increment skips the opening quote itself. For Say "hi" now, the open quote is at
        // 4 and the close quote at 7, so the span covers 5 to 7, which is hi. With a single quote
        // character, both searches return the same index, so start ends up past end and no span is
        // set.
        if (start != -1 && end != -1 && ++start < end) {
            spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statusText.setText(spannable);
        }
    }

    private int findOpenQuote(String text) {
        // Each kind of opening mark is tried in turn, and the first kind found anywhere in the
        // text wins. The closing search picks its kind on its own, so the two ends can come from
        // different kinds.
        int index = text.indexOf("\"");
        if (index == -1) {
            index = text.indexOf("\u201e");
        }
        if (index == -1) {
            index = text.indexOf("\u00ab");
        }
        if (index == -1) {
            index = text.indexOf("\u300c");
        }
        if (index == -1) {
            index = text.indexOf("'");
        }
        return index;
    }

    private int findCloseQuote(String text) {
        // Uses lastIndexOf, so the span reaches to the final closing mark when several quoted
        // parts exist.
        int index = text.lastIndexOf("\"");
        if (index == -1) {
            index = text.lastIndexOf("\u201c");
        }
        if (index == -1) {
            index = text.lastIndexOf("\u00bb");
        }
        if (index == -1) {
            index = text.lastIndexOf("\u300d");
        }
        if (index == -1) {
            index = text.lastIndexOf("'");
        }
        return index;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scanView != null) {
            scanView.stopScan();
        }
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendFragment) {
            ((SendFragment) parentFragment).setListener(null);
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        // A device reported before the view exists is dropped, not queued.
        if (scanView == null) {
            return;
        }
        int count = scanView.getChildCount();
        boolean matched = false;
        // Every child whose device name matches is updated, not only the first one, and the list
        // entry is replaced by identity with the new object. Children with no tag, or with either
        // name null, never match.
        for (int i = 0; i < count; i++) {
            View child = scanView.getChildAt(i);
            Object tag = child.getTag();
            if (tag == null) continue;
            Device existing = (Device) tag;
            if (existing.getName() == null || device.getName() == null) continue;
            String existingName = existing.getName();
            String newName = device.getName();
            // The regex removes every double quote before comparing, so a name written as "Phone"
            // with quotes matches Phone without them.
            if (!TextUtils.equals(existingName, newName) && !TextUtils.equals(existingName.replaceAll("\\\"", ""), newName.replaceAll("\\\"", ""))) continue;
            child.setTag(device);
            for (int j = 0; j < devices.size(); j++) {
                if (devices.get(j) == existing) devices.set(j, device);
            }
            bindDeviceView(device, child);
            matched = true;
        }
        // Only a new device triggers a full rebuild. Updates to known devices keep their existing
        // views and click listeners.
        if (!matched) {
            devices.add(device);
            rebuildDeviceViews();
        }
    }

    @Override
    public void onDevicesUpdated(List<Device> deviceList) {
        replaceDevices(deviceList);
    }

    @Override
    public void onScanFinished() {
    }

    private void updateHostDevices(List<Device> deviceList) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ((ScanActivity) activity).setDevices(deviceList);
        }
    }

    /**
     * The list is changed first, then handed to the host, then the views are rebuilt from it.
     */
    private void replaceDevices(List<Device> deviceList) {
        refreshDeviceList(deviceList);
        updateHostDevices(devices);
        rebuildDeviceViews();
    }

    private void rebuildDeviceViews() {
        // Every item is dropped and re-inflated, so all click listeners and tags are recreated
        // from the current list.
        scanView.removeAllViews();
        for (Device device : devices) {
            View itemView = View.inflate(getActivity(), R.layout.fn, null);
            bindDeviceView(device, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent("Click_Send", "DetectClick_Match");
                    // The tag is read at click time, so a device swapped in later by onDeviceFound
                    // is the one that gets sent.
                    DeviceScanFragment.this.onDeviceClicked((Device) itemView.getTag());
                }
            });
            itemView.setTag(device);
            scanView.addView(itemView);
        }
        // The parent is asked to show its guide automatically only when no device item is shown.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendFragment) {
            ((SendFragment) parentFragment).setAutoShowGuide(scanView.getChildCount() == 0);
        }
    }

    // Replaces the devices of source 0 with the given list.
    private void refreshDeviceList(List<Device> deviceList) {
        // Type-0 entries are collected first and removed afterwards, which avoids changing the
        // list while iterating over it. The new list is appended last, so other devices keep their
        // earlier places. deviceList must not be null, because addAll would throw.
        ArrayList<Device> toRemove = new ArrayList<>();
        for (Device device : devices) {
            if (device.getType() != 0) continue;
            toRemove.add(device);
        }
        devices.removeAll(toRemove);
        devices.addAll(deviceList);
    }

    private void bindDeviceView(Device device, View view) {
        DeviceInfo appInfo;
        ImageView iconView = view.findViewById(R.id.cu);
        TextView nameView = view.findViewById(R.id.i9);
        // A type-0 name that starts with "AndroidShare" takes its name and icon from the host's
        // DeviceInfo when one exists, and otherwise falls back to the device's own values. A null
        // type-0 name would throw at startsWith. Other types fall back to the P2P device name.
        if (device.getType() == 0) {
            String name = device.getName();
            if (name.startsWith("AndroidShare")) {
                appInfo = findAppInfo(name);
                nameView.setText(appInfo != null ? appInfo.name : name);
                int iconType = appInfo == null ? device.getIconType() : appInfo.iconType;
                iconView.setImageResource(DeviceIcons.getIconRes(iconType));
            } else {
                nameView.setText(device.getName());
                iconView.setImageResource(DeviceIcons.getIconRes(device.getIconType()));
            }
        } else {
            nameView.setText(device.getName() == null ? device.getP2pDevice().deviceName : device.getName());
            iconView.setImageResource(DeviceIcons.getIconRes(device.getIconType()));
        }
    }

    /**
     * Tapping a device forwards it to the parent SendFragment through notifyDeviceFound.
     */
    public void onDeviceClicked(Device device) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SendFragment) {
            ((SendFragment) parentFragment).notifyDeviceFound(device);
        }
    }

    /**
     * Returns null when the host is not a ScanActivity, which makes bindDeviceView use the
     * device's own name and icon.
     */
    private DeviceInfo findAppInfo(String name) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            return ((ScanActivity) activity).findDeviceInfo(name);
        }
        return null;
    }
}
