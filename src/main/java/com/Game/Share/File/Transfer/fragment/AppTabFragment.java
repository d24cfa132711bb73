/*
 * Hosts two child lists behind a two-tab TabGroup. Tab 0 shows ImageListFragment under tag
 * "app_frag", and any other tab shows FileSelectFragment2 under tag "apk_frag". The selected tab
 * is saved on FileSelectActivity under key "app_" and read back in onViewCreated to restore it.
 * Switching tabs hides one child and shows or adds the other, so each child is created once and
 * keeps its state while hidden.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.Game.Share.File.Transfer.FileSelectActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.view.TabGroup;

public class AppTabFragment extends BaseFragment implements TabGroup.OnItemSelectListener {


    private TabGroup tabGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bz, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         tabGroup = view.findViewById(R.id.nt);
        // The listener is set before setCurrentPosition, so any selection callback fired while
        // restoring the tab reaches onTabSelected.
        tabGroup.setOnItemSelectListener(this);
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity && ((FileSelectActivity) activity).getTabPosition("app_") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            // Covers any other host and any saved position other than 1 by showing the first tab's
            // child directly.
            showAppFragment();
        }

    }
    @Override
    public void onTabSelected(int position, View view, TabGroup tabGroup) {
        FragmentActivity activity = getActivity();
        // Saves the position so onViewCreated can restore it the next time this view is built.
        if(activity instanceof FileSelectActivity ) {
            ((FileSelectActivity) activity).setTabPosition("app_",position);
        }
         // Any position other than 0 shows the second child.
         if(position == 0) {
            showAppFragment();
        } else {
            showApkFragment();
        }
    }

    private void  showAppFragment() {
        FragmentManager manager = getChildFragmentManager();
        Fragment apkFragment = manager.findFragmentByTag("apk_frag");
        // Both children live in the same container, so the other one is hidden first to leave only
        // one visible.
        if (apkFragment != null) {
            // commitAllowingStateLoss lets these transactions run even after the host's state is
            // saved; the change can then be lost if the host is restored.
            manager.beginTransaction().hide(apkFragment).commitAllowingStateLoss();
        }
        Fragment appFragment = manager.findFragmentByTag("app_frag");
        if (appFragment != null) {
            manager.beginTransaction().show(appFragment).commitAllowingStateLoss();
        }else{
            // On the first visit, the child is added under the tag that later lookups use, so it
            // is created only once.
            ImageListFragment imageListFragment =new ImageListFragment();
            manager.beginTransaction().add(R.id.ex,imageListFragment,"app_frag").commitAllowingStateLoss();

        }
    }


    private void showApkFragment() {
        FragmentManager manager = getChildFragmentManager();
        Fragment appFragment = manager.findFragmentByTag("app_frag");

        if (appFragment != null) {
            manager.beginTransaction().hide(appFragment).commitAllowingStateLoss();
        }
        Fragment apkFragment = manager.findFragmentByTag("apk_frag");
        if (apkFragment != null) {
            manager.beginTransaction().show(apkFragment).commitAllowingStateLoss();
        }else{
            FileSelectFragment2 apkListFragment =new FileSelectFragment2();
            getChildFragmentManager().beginTransaction().add(R.id.ex,apkListFragment,"apk_frag").commitAllowingStateLoss();
        }
    }
}
