/*
 * Switches between two child lists using a two-tab TabGroup: tab 0 shows FileListFragment3 and any
 * other tab shows AppListFragment. The selected tab is saved on FileSelectActivity under key
 * "audio_" and restored in onViewCreated. Each switch replaces the container's contents with a new
 * fragment, so the list reloads and loses its scroll and expansion state every time the tab
 * changes.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.view.TabGroup;

public class AudioTabFragment extends BaseFragment implements TabGroup.OnItemSelectListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c0, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabGroup tabGroup = view.findViewById(R.id.nt);
        tabGroup.setOnItemSelectListener(this);
        FragmentActivity activity = getActivity();
        // Only a saved position of 1 restores the second tab; in every other case the first list
        // is shown directly.
        if (activity instanceof FileSelectActivity && ((FileSelectActivity) activity).getTabPosition("audio_") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showDefaultList();
        }
    }

    @Override
    public void onTabSelected(int position, View view, TabGroup tabGroup) {
        FragmentActivity activity = getActivity();
        if(activity instanceof FileSelectActivity ) {
            ((FileSelectActivity) activity).setTabPosition("audio_",position);
        }
        if(position == 0) {
            showDefaultList();
        } else {
            showSecondList();
        }
    }

    private void showDefaultList() {
        // replace removes whichever child is present, so no tags or lookups are needed here.
        getChildFragmentManager().beginTransaction().replace(R.id.ex, new FileListFragment3()).commitAllowingStateLoss();
    }

    private void showSecondList() {
        getChildFragmentManager().beginTransaction().replace(R.id.ex, new AppListFragment()).commitAllowingStateLoss();
    }
}
