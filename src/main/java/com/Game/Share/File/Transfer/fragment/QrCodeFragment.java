/*
 * Displays a QR code built from the name and address set on it, together with those values as
 * text. refreshInfo shows or hides the text block depending on the address. When a name is
 * present, it encodes the payload on a background thread and posts the bitmap back to the main
 * thread. The payload layout is what CameraPreviewFragment splits on ':'.
 */
package com.Game.Share.File.Transfer.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Game.Share.File.Transfer.App;
import com.Game.Share.File.Transfer.R;
import com.king.zxing.util.CodeUtils;

import app.transfer.TransferModeConfig;
import app.transfer.PrefsHelper;

public class QrCodeFragment extends BaseFragment {

    public String name;
    public String address;
    public ImageView qrImageView;
    private View infoContainer;
    private TextView nameView;
    private TextView addressView;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.en, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoContainer = view.findViewById(R.id.jk);
        nameView = view.findViewById(R.id.fy);
        addressView = view.findViewById(R.id.ji);
        qrImageView = view.findViewById(R.id.jm);
        // setName and setAddress must be called before the view is created for this first refresh
        // to use them; later changes need another refreshInfo call, which expects the views bound
        // here.
        refreshInfo();
    }

    public void refreshInfo() {
        infoContainer.setVisibility(address == null ? View.GONE : View.VISIBLE);
        if (address != null) {
            addressView.setText(address);
        }
        if (name != null) {
            nameView.setText(name);
            // Read on the calling thread before the background task starts, and used only in the
            // three-part payload.
            String userName = PrefsHelper.getString("user_name", Build.MODEL);
            App.getInstance().runInBackground(() -> {
                final Bitmap bitmap;
                if (TransferModeConfig.isNormalMode()) {
                    // Payload is "name:address", or "name:address:<user name>" outside normal
                    // mode, encoded at 600 px. The bitmap is set back on the UI thread.
                    bitmap = CodeUtils.createQRCode(name + ":" + address, 600);
                } else {
                    bitmap = CodeUtils.createQRCode(name + ":" + address + ":" + userName, 600);
                }
                App.getInstance().runOnMainThread(() -> {
                    qrImageView.setImageBitmap(bitmap);
                });
            });
        }
    }
}
