/*
 * Callback contract for device discovery: full list updates, single finds, and scan end.
 */
package app.transfer;

import com.Game.Share.File.Transfer.info.Device;

import java.util.List;

public interface DeviceScanListener {

    void onDevicesUpdated(List<Device> devices);

    void onDeviceFound(Device device);

    void onScanFinished();
}
