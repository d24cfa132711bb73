/*
 * Lifecycle contract for a device scanner: start, pause, resume, stop.
 */
package app.transfer;

public interface DeviceScanner {
    void start();

    void pause();

    void resume();

    void stop();
}
