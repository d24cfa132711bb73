/*
 * Shows the finished or remaining state of a transfer from the totals in TaskGroupStore, read once
 * when the view is created, as a circular gradient progress, a percentage and a size line. The
 * action button hides itself and reveals the completion view, then stops the BaseConnector given
 * through setController, which must be set before the click for the stop to happen. The click
 * fires automatically after layout except on API 25 in normal mode, where it waits for the user.
 */
package com.Game.Share.File.Transfer.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.view.CircleProgress;

import app.transfer.BaseConnector;
import app.transfer.TransferModeConfig;
import app.transfer.SizeFormatter;

import xyz.alsanex.sharesdk.task.TaskGroupStore;

public class TransferProgressFragment extends BaseFragment implements View.OnClickListener {
    private TextView percentText;
    private CircleProgress progressView;
    private TextView sizeText;
    public TextView actionButton;
    private long totalBytes;
    private long doneBytes;
    private View completeView;
    private BaseConnector controller;

    public void setController(BaseConnector controller) {
        this.controller = controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.az, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.c8);
        progressView.setGradientColors(new int[]{
                Color.parseColor("#97FA0C"),
                Color.parseColor("#C7DA08"),
                Color.parseColor("#F7BB05"),
        }, null);
        percentText = view.findViewById(R.id.j0);
        sizeText = view.findViewById(R.id.hb);
        actionButton = view.findViewById(R.id.k_);
        actionButton.setOnClickListener(this);
        completeView = view.findViewById(R.id.fx);
        updateProgress();
        // click automatically unless on API 25 in normal mode
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 || !TransferModeConfig.isNormalMode()) {
            // The posted runnable clicks once after the button is laid out; removeCallbacks(this)
            // drops any other queued copy of it.
            actionButton.post(new Runnable() {
                @Override
                public void run() {
                    actionButton.removeCallbacks(this);
                    onClick(actionButton);
                }
            });
        }
    }

    /**
     * Equal totals show "100%" and skip the division, which also covers 0 of 0 bytes. Otherwise,
     * e.g. 500 of 2000 bytes gives 50000 / 2000.0 = 25, truncated to "25%". The size line shows
     * the total when done and the remaining bytes otherwise, and a completed ring switches to the
     * ag color.
     */
    private void updateProgress() {
        totalBytes = TaskGroupStore.getTotalSize();
        doneBytes = TaskGroupStore.getCurrentSize();
        percentText.setText(totalBytes == doneBytes ? "100%" :
                ((int) (doneBytes * 100L / (totalBytes * 1.f))) + "%");
        progressView.setMax(totalBytes);
        progressView.setProgress(doneBytes);
        sizeText.setText(totalBytes == doneBytes ?
                getContext().getString(R.string.iu, SizeFormatter.format(totalBytes)) :
                getContext().getString(R.string.b, SizeFormatter.format(totalBytes - doneBytes)));
        if (totalBytes == doneBytes) {
            progressView.setProgressColor(getContext().getResources().getColor(R.color.ag));
        }
        actionButton.setText(getContext().getResources().getString(R.string.gh));
        actionButton.setBackgroundResource(R.drawable.f0);
    }

    @Override
    public void onClick(View v) {
        // On API 25 the button stays and the completion view stays hidden unless direct mode is
        // on; on other releases they are swapped every time.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 || TransferModeConfig.isDirectMode()) {
            v.setVisibility(View.GONE);
            completeView.setVisibility(View.VISIBLE);
        }
        // Without a controller the click only changes the views.
        if (controller != null) {
            controller.stop();
        }

    }
}
