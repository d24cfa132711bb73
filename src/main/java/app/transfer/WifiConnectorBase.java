/*
 * Serves as a base for device scanners and arms two timeouts on main-thread handlers, a 15-second
 * scan timeout and a 30-second connect timeout, each posting this object as the Runnable.
 * Subclasses supply discovery and connection and call the matching start method as each phase
 * begins. When a timeout fires, run clears both timers, tells the listener the scan is over and
 * broadcasts a connect-error intent that carries the phase that was pending.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.info.Device;

public abstract class WifiConnectorBase implements Runnable, DeviceScanner,
        HostLifecycle {
    /**
     * Separate handlers let each timeout be cancelled alone, because
     * removeCallbacksAndMessages(null) clears everything queued on one handler.
     */
    private Handler connectHandler = new Handler(Looper.getMainLooper());
    private Handler scanHandler = new Handler(Looper.getMainLooper());
    protected DeviceScanListener listener;
    // 1 while a scan timeout is pending, 2 while a connect timeout is pending
    private int state;
    protected Context context;

    public WifiConnectorBase(Context context) {
        this.context = context;
    }

    public void setListener(DeviceScanListener listener) {
        this.listener = listener;
    }

    public void startScanTimeout() {
        // Clearing first keeps at most one scan timeout queued, so a repeat call restarts the
        // 15-second window instead of adding a second run.
        cancelScanTimeout();
        scanHandler.postDelayed(this, 15000L);
        state = 1;
        LogUtils.log("fjowef", "set scan timeout");
    }

    public void startConnectTimeout() {
        // Restarts rather than stacks the 30-second connect window, as with the scan timeout.
        removeConnectCallbacks();
        connectHandler.postDelayed(this, 30000L);
        state = 2;
    }

    private void removeConnectCallbacks() {
        connectHandler.removeCallbacksAndMessages(null);
    }

    public void cancelScanTimeout() {
        scanHandler.removeCallbacksAndMessages(null);
        LogUtils.log("fjowef", "clear scan timeout");
    }

    public void cancelConnectTimeout() {
        removeConnectCallbacks();
    }

    // Called when a scan or connect timeout elapses; reported as a connect error
    @Override
    public void run() {
        LogUtils.log("fjowef", "scan timeout");
        // Both timers are cleared whichever one fired, so the other cannot deliver a second error
        // broadcast.
        cancelScanTimeout();
        cancelConnectTimeout();
        if (listener != null) {
            listener.onScanFinished();
        }
        LogUtils.log("shfowe", "run: " + state);
        // The type extra is state, which only the start methods set, so it names the most recently
        // armed timeout.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(
                new Intent("com.inshare.action_connect_error").
                putExtra("extra_code", -19)
                .putExtra("type", state));

    }

    public abstract void startDiscovery();

    @Override
    public void prepareRadios() {
    }

    @Override
    public void onScanStopped() {
    }

    public abstract void connect(Device device);
}
