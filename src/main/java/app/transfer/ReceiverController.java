/*
 * Receiver contract: the DeviceScanner lifecycle plus open() and an isClosed() check.
 */
package app.transfer;

public interface ReceiverController extends DeviceScanner {
    boolean isClosed();

    void open();
}
