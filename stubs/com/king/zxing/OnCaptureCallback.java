package com.king.zxing;

/**
 * Stand-in for ZXingLite 1.x's callback (built here on com.google.zxing:core): told the text of
 * each QR code decoded from the camera preview. Return true when the result was handled.
 */
public interface OnCaptureCallback {
    boolean onResultCallback(String result);
}
