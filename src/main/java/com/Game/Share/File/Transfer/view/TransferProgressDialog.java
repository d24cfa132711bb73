/*
 * A bottom-sheet dialog that shows transfer progress as a ring, a percentage and a size line, with
 * one action button whose meaning changes on completion. updateProgress stores completion in the
 * button's tag, and a click reads it back. When the transfer is complete and the context is an
 * activity, the click finishes that activity. Before that, from a SendActivity, it opens
 * CompleteActivity when size, speed and count are all positive, or MainActivity when entry is set.
 * Otherwise the click dismisses the dialog, releases the Wi-Fi network and opens the chooser's
 * scan activity flagged with a network error.
 */
package com.Game.Share.File.Transfer.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Game.Share.File.Transfer.CompleteActivity;
import com.Game.Share.File.Transfer.MainActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.SendActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.transfer.Analytics;
import app.transfer.ScanActivityChooser;
import app.transfer.SizeFormatter;
import app.transfer.WifiHelper;

import xyz.alsanex.sharesdk.task.TaskGroupStore;

public class TransferProgressDialog extends BottomSheetDialog implements DialogInterface.OnDismissListener {
    private CircleProgress progressView;
    private TextView percentText;
    private TextView sizeText;
    private TextView actionButton;
    /**
     * Mode 1 adds an analytics event on every button click, whichever branch runs.
     */
    public int mode;

    public TransferProgressDialog(Context context) {
        super(context);
        initView(context);

    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void initView(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.b1, null, false);
        // The close view only dismisses; onDismiss does nothing.
        view.findViewById(R.id.cd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        progressView = view.findViewById(R.id.c8);
        progressView.setGradientColors(new int[]{Color.parseColor("#97FA0C"), Color.parseColor("#C7DA08"),
                Color.parseColor("#F7BB05")}, null);
        percentText = view.findViewById(R.id.j0);
        sizeText = view.findViewById(R.id.hb);
        actionButton = view.findViewById(R.id.k_);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();

                // The tag is the Boolean set by updateProgress. A tag not yet set or false, or a
                // context that is not an Activity, takes the reconnect branch.
                if (tag != null && Boolean.parseBoolean(tag.toString()) && context instanceof Activity) {
                    if (context instanceof SendActivity) {
                        long transferSize = TaskGroupStore.getCurrentSize();
                        long aveSpeed = ((SendActivity) context).getMaxSpeed();
                        long totalSize = TaskGroupStore.getCurrentSize();
                        long totalTime = TaskGroupStore.getTotalDuration();
                        // Size times 1000 over duration, with a zero duration treated as 1:
                        // 2,000,000 over 4000 gives 500,000. Used only when SendActivity reports
                        // no positive max speed.
                        long curSpeed = (long) (totalSize * 1000f / (totalTime == 0 ? 1 : totalTime));
                        aveSpeed = aveSpeed <= 0 ? curSpeed : aveSpeed;
                        int count = ((SendActivity) context).getSuccessCount();

                        // Without a positive speed, size and success count there is no result
                        // page; with entry set, the main screen opens instead. In either case the
                        // activity finishes.
                        if (aveSpeed > 0 && transferSize > 0 && count > 0) {
                            context.startActivity(new Intent(context, CompleteActivity.class)
                                    .putExtra("trans_size", transferSize)
                                    .putExtra("speed", aveSpeed)
                                    .putExtra("count", count)
                                    .putExtra("type", 1)
                                    .putExtra("entry", entry));
                        } else if (entry) {
                            context.startActivity(new Intent(context, MainActivity.class));
                        }

                    }
                    ((Activity) context).finish();
                } else {
                    dismiss();

                    // The network is released before the scan screen opens; from -2 and net_err
                    // true are passed along with entry.
                    WifiHelper.getInstance().releaseNetwork();
                    context.startActivity(new Intent(context, ScanActivityChooser.getActivityClass())
                            .putExtra("from", -2)
                            .putExtra("entry", entry)
                            .putExtra("net_err", true));
                }

                if (mode == 1)
                    Analytics.logEvent("Transfer_Interrupt", "TransferPage_Reconnect");
            }
        });
        setContentView(view);
        setOnDismissListener(this);
    }

    /**
     * Passed on to the screens that the button opens.
     */
    public boolean entry;

    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    public void updateProgress(long total, long progress) {
        // Equal values give 100%, or 0% when both are 0; otherwise progress times 100 over total,
        // truncated, so 250 of 1000 gives 25%.
        percentText.setText(total == progress ? (total != 0 ? "100%" : "0%") :
                (int) (progress * 100 / (total * 1F)) + "%");

        // A zero total gets a max of 100, so the ring always has a nonzero max.
        progressView.setMax(total == 0 ? 100 : total);
        progressView.setProgress(progress);
        // When complete, shows the total size with iu; otherwise shows the remaining bytes, total
        // minus progress, with b.
        sizeText.setText(total == progress ? getContext().getString(R.string.iu, SizeFormatter.format(total))
                : getContext().getString(R.string.b, SizeFormatter.format(total - progress)));

        if (total == progress) {
            progressView.setProgressColor(getContext().getResources().getColor(R.color.ag));
        }

        boolean completed = total == progress;
        actionButton.setText(getContext().getResources().getString(completed ? R.string.f2 : R.string.h4));
        actionButton.setBackgroundResource(completed ? R.drawable.es : R.drawable.f0);
        // Stored as a Boolean so the click handler can read completion back through parseBoolean
        // on its text.
        actionButton.setTag(completed);
    }

    @Override
    public void show() {
        try {
            // Any exception from showing is printed and dropped, so callers get no signal that the
            // dialog did not appear.
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
