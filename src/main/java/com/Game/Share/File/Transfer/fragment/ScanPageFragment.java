/*
 * Builds the scanner page from two child fragments: CameraPermissionFragment fills container l1
 * and ScanFragment fills li, each committed synchronously. When hosted by ScanActivityNew, it then
 * restyles the host's toolbar and shows its invite control.
 */
package com.Game.Share.File.Transfer.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ScanActivityNew;

/**
 * Scanner Page
 */
public class ScanPageFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.er, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Committed before ScanFragment is added, so the camera layer is in place first.
        getChildFragmentManager().beginTransaction().replace(R.id.l1, new CameraPermissionFragment())
                .commitNowAllowingStateLoss();
        ScanFragment scanFragment = new ScanFragment();
        Bundle arguments = getArguments();
        // ScanFragment receives this fragment's own arguments bundle, which is null if none were
        // set.
        scanFragment.setArguments(arguments);
        getChildFragmentManager().beginTransaction().replace(R.id.li, scanFragment)
                .commitNowAllowingStateLoss();
        FragmentActivity activity = getActivity();
        // Only a ScanActivityNew host gets a white title and a transparent toolbar color.
        if (activity instanceof ScanActivityNew) {
            ScanActivityNew scanActivity = (ScanActivityNew) activity;
            scanActivity.setToolbarTitleColor(Color.WHITE);
            scanActivity.setHomeIndicator(R.drawable.c1);
            scanActivity.setInviteVisible(true);
            scanActivity.setToolbarColor(Color.TRANSPARENT);
        }
    }
}
