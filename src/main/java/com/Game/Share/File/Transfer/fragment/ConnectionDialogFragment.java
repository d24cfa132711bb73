/*
 * Hosts a bottom sheet that puts either a QR panel or a transfer-progress panel into container c5,
 * and swaps between them when local broadcasts report that the receiving side opened, closed or
 * failed. setConnection must be called before the sheet is shown, because the first panel is
 * chosen in onShow from that connection's state. onViewCreated hooks onShow, and the broadcast
 * receiver lives from onAttach to onDetach. The child tags "frag_qr" and "frag_comp" let the
 * receiver update or skip a panel that is already present instead of adding a second one.
 */
package com.Game.Share.File.Transfer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.fragment.connect.receive.ReceiverInfo;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.transfer.Analytics;
import app.transfer.BaseConnector;

public class ConnectionDialogFragment extends BottomSheetDialogFragment implements DialogInterface.OnShowListener, View.OnClickListener {
    /**
     * Read when the sheet first shows and when the receiver reports closed. If it is still null
     * when the sheet shows, the sheet dismisses itself and logs an analytics event.
     */
    public BaseConnector connection;
    private TextView titleText;
    private ConnectionReceiver receiver;

    /**
     * The panel is chosen only once the dialog is visible. If the dialog is already gone, nothing
     * happens.
     */
    public void onShow(DialogInterface dialog) {
        if (getDialog() != null) {
            getDialog().getWindow();
            showConnectionFragment();
        }
    }

    public void setConnection(BaseConnector connection) {
        this.connection = connection;
    }

    /**
     * Order of checks: a connection whose receiving side has closed shows progress; an open one
     * shows the QR panel; a null connection closes the sheet. commitAllowingStateLoss lets this run from
     * callbacks after state is saved, at the cost of the change being lost if the state is
     * restored.
     */
    public void showConnectionFragment() {
        if (connection != null && connection.isClosed()) {
            TransferProgressFragment progressFragment = new TransferProgressFragment();
            progressFragment.setController(connection);
            getChildFragmentManager().beginTransaction().replace(R.id.c5, progressFragment, "frag_comp").commitAllowingStateLoss();
        } else {
            if (connection != null) {
                BaseConnector.ConnectionInfo info = connection.getConnectionInfo();
                QrCodeFragment qrFragment = new QrCodeFragment();
                if (info != null) {
                    qrFragment.setAddress(info.password);
                    qrFragment.setName(info.ssid);
                }
                getChildFragmentManager().beginTransaction().replace(R.id.c5, qrFragment, "frag_qr").commitAllowingStateLoss();
            } else {
                dismiss();
                Analytics.logEvent("Exception_Connection", "connection_null");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.b0, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText = view.findViewById(R.id.oi);
        view.findViewById(R.id.cd).setOnClickListener(this);
        // Registers onShow so that showConnectionFragment runs after the sheet appears rather than
        // during view creation.
        getDialog().setOnShowListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            // Registering through the application context means onDetach reaches the same
            // LocalBroadcastManager instance to unregister. Broadcasts are accepted for the whole
            // attached period, which can begin before the view exists.
            receiver = new ConnectionReceiver();
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .registerReceiver(receiver, buildReceiverFilter());
        }
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Context context = getContext();
        // Clearing receiver after unregistering means a second detach, or an attach that had a
        // null context, skips the unregister call.
        if (context != null && receiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cd) {
            dismiss();
        }
    }

    /**
     * Each of the three actions has its own branch in ConnectionReceiver; any other action is
     * ignored.
     */
    private IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.inshot.inshare.receiver_opened");
        filter.addAction("com.inshot.inshare.receiver_closed");
        filter.addAction("com.inshot.inshare.receiver_failed");
        return filter;
    }

    class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action cannot match any branch, so it is dropped early.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.inshot.inshare.receiver_opened":
                    // Only acts when the intent carries ReceiverInfo. If a QR panel is already
                    // attached, it is updated in place with refreshInfo instead of being replaced.
                    // Note that here the name comes from info.name, while showConnectionFragment
                    // uses the connection's ssid.
                    ReceiverInfo info = intent.getParcelableExtra("extra_receiver_info");
                    if (info != null) {
                        Fragment qrFragment = getChildFragmentManager().findFragmentByTag("frag_qr");
                        if (qrFragment == null) {
                            qrFragment = new QrCodeFragment();
                            ((QrCodeFragment) qrFragment).setName(info.name);
                            ((QrCodeFragment) qrFragment).setAddress(info.password);
                            getChildFragmentManager().beginTransaction().replace(R.id.c5, qrFragment, "frag_qr").commitAllowingStateLoss();
                        } else {
                            ((QrCodeFragment) qrFragment).setName(info.name);
                            ((QrCodeFragment) qrFragment).setAddress(info.password);
                            ((QrCodeFragment) qrFragment).refreshInfo();
                        }
                    }
                    break;
                case "com.inshot.inshare.receiver_closed":
                    // Repeated closed broadcasts add the progress panel only once. It is given the
                    // current connection, which may be null.
                    if (getChildFragmentManager().findFragmentByTag("frag_comp") == null) {
                        TransferProgressFragment progressFragment = new TransferProgressFragment();
                        progressFragment.setController(connection);
                        getChildFragmentManager().beginTransaction().replace(R.id.c5, progressFragment, "frag_comp").commitAllowingStateLoss();
                    }
                    break;
                case "com.inshot.inshare.receiver_failed":
                    if (getChildFragmentManager().findFragmentByTag("frag_comp") == null) {
                        // Re-runs the normal choice, so a closed connection ends on progress and
                        // an open one on the QR panel.
                        showConnectionFragment();
                    }
                    break;
            }
        }
    }
}
