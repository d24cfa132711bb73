/*
 * Listener interface through which a long-running operation reports its lifecycle, progress
 * numbers, outcome and failures.
 */
package app.transfer;

public interface ProgressCallback {
    void onStart();
    void onProgress(int progress);
    void onResult(String result, String detail, String hash);
    void onCancel();
    void onStatus(int status);
    void onError(Throwable error);
    void onFinish();
}
