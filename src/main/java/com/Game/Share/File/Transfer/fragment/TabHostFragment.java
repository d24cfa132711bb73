/*
 * Switches between two file lists in one container: tab 0 shows FileListFragment2 and every other
 * position shows FileListFragment. When hosted by FileSelectActivity, the chosen position is saved
 * there under "video_" on each selection and read back when the view is created, so the tab
 * survives recreation. Each switch replaces the child with a new instance, so the list loads its
 * data again.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.view.TabGroup;

public class TabHostFragment extends BaseFragment implements TabGroup.OnItemSelectListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabGroup tabs = view.findViewById(R.id.nt);
        tabs.setOnItemSelectListener(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            // Any stored value other than 1, including 0 or an unset value, shows the first tab
            // directly.
            int index = ((FileSelectActivity) activity).getTabPosition("video_");
            if (index == 1) {
                tabs.setCurrentPosition(index);
            } else {
                showFirstTab();
            }
        } else {
            showFirstTab();
        }
    }

    @Override
    public void onTabSelected(int position, View lastSelected, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            ((FileSelectActivity) activity).setTabPosition("video_", position);
        }
        if (position == 0) {
            showFirstTab();
        } else {
            showSecondTab();
        }
    }

    private void showFirstTab() {
        // commitAllowingStateLoss lets a tab change made after state saving still replace the
        // child.
        getChildFragmentManager().beginTransaction().replace(R.id.ex, new FileListFragment2()).commitAllowingStateLoss();
    }

    private void showSecondTab() {
        getChildFragmentManager().beginTransaction().replace(R.id.ex, new FileListFragment()).commitAllowingStateLoss();
    }
}
