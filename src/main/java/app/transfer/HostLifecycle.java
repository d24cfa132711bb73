package app.transfer;

/**
 * Scan-screen hooks of a connection manager: prepareRadios() before scanning (turn on what the
 * scan needs), onScanStopped() when the screen stops showing scan results.
 */
public interface HostLifecycle {
    void prepareRadios();

    void onScanStopped();
}
