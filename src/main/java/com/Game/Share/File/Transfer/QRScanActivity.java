package com.Game.Share.File.Transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;

/**
 * Camera QR scan for SendFragment and DeviceConnectFragment (request 35; the callers check the
 * camera permission). A receiver's code "ssid:password[:name]" returns RESULT_OK with extras
 * "ssid", "pwd" and "name"; any other text is ignored and scanning goes on.
 */
public class QRScanActivity extends ParentActivity implements OnCaptureCallback {
    private CaptureHelper captureHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        SurfaceView surfaceView = findViewById(R.id.nk);
        ViewfinderView viewfinderView = findViewById(R.id.po);
        captureHelper = new CaptureHelper(this, surfaceView, viewfinderView);
        captureHelper.setOnCaptureCallback(this);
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
        captureHelper.onDestroy();
    }

    @Override
    public boolean onResultCallback(String result) {
        if (result != null && result.contains(":")) {
            String[] parts = result.split(":");
            if (parts.length == 2 || parts.length == 3) {
                Intent data = new Intent();
                data.putExtra("ssid", parts[0].replace("\n", ""));
                data.putExtra("pwd", parts[1]);
                if (parts.length == 3) {
                    data.putExtra("name", parts[2]);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        }
        return true;
    }
}
