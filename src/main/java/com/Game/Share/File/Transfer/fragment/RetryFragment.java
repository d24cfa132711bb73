/*
 * Retry screen whose single button restarts device discovery. On a click it logs an analytics
 * event, replaces the parent SendFragment's child container with a new DeviceScanFragment, and,
 * when the host is ScanActivity, clears its results and starts a new scan. The two host checks are
 * independent, so both can apply.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivity;

import app.transfer.Analytics;

public class RetryFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.kg).setOnClickListener(this);
        setTitle(R.string.h0);
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("Click_Send", "DetectClick_Retry");
        Fragment parent = getParentFragment();
        if (parent instanceof SendFragment) {
            // commitAllowingStateLoss lets the swap go through even after the parent's state was
            // saved, at the cost of the swap not being restored with that state.
            parent.getChildFragmentManager().beginTransaction().replace(R.id.ou, new DeviceScanFragment()).commitAllowingStateLoss();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ScanActivity) {
            ScanActivity scanActivity = (ScanActivity) activity;
            // Results are cleared before the new scan starts, so entries from the failed attempt
            // do not mix with new ones.
            scanActivity.clearResults();
            scanActivity.startScan();
        }
    }
}
