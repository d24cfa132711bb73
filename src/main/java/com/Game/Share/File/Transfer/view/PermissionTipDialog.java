/*
 * Shows a permission tip as an alert dialog over an activity held only weakly, so a pending tip
 * does not keep a closed activity in memory. The dialog offers a link that logs an analytics event
 * and opens PermissionExpActivity, a close view, and a message chosen by type.
 */
package com.Game.Share.File.Transfer.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Game.Share.File.Transfer.PermissionExpActivity;
import com.Game.Share.File.Transfer.R;

import java.lang.ref.WeakReference;

import app.transfer.Analytics;

public class PermissionTipDialog {
    private WeakReference<Activity> activityRef;
    private int type;
    private boolean cancelable;

    public PermissionTipDialog(Activity activity, int type, boolean cancelable) {
        this.activityRef = new WeakReference<>(activity);
        this.type = type;
        this.cancelable = cancelable;
    }

    /**
     * Does nothing once the activity is gone, finishing or destroyed. The message uses fo when
     * type is 1 and fp for any other value.
     */
    public void show2() {
        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        View view = View.inflate(activity, R.layout.ea, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(cancelable)
                .show();

        ((TextView) view.findViewById(R.id.lq)).setText(activity.getString(R.string.es) + "...");
        view.findViewById(R.id.lr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Click_Permission", "Window_SeeMore");
                v.getContext().startActivity(new Intent(v.getContext(), PermissionExpActivity.class));
            }
        });

        // Only this view dismisses in code; back press and outside touch also close the dialog
        // when cancelable is true.
        view.findViewById(R.id.il).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.f5)).setText(type == 1 ? R.string.fo : R.string.fp);
    }


}
