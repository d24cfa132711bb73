/*
 * Hosts two tabs in container R.id.ex: tab 0 shows AppListFragment2 and tab 1 shows
 * FileGridFragment. The chosen tab is saved on FileSelectActivity under the key "image_", and
 * onViewCreated reads it back to pick the starting tab.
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

public class FileSelectTabFragment extends BaseFragment implements TabGroup.OnItemSelectListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c9, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabGroup tabGroup = view.findViewById(R.id.nt);
        tabGroup.setOnItemSelectListener(this);

        FragmentActivity activity = getActivity();

        if (activity instanceof FileSelectActivity) {
            FileSelectActivity fileSelectActivity = (FileSelectActivity) activity;
            int tabPosition = fileSelectActivity.getTabPosition("image_");
            // Only a saved value of 1 moves the tab group. Any other value, or a host that is not
            // FileSelectActivity, shows the file tab directly.
            if (tabPosition == 1) {
                tabGroup.setCurrentPosition(tabPosition);
            } else {
                showFileTab();
            }
        } else {
            showFileTab();
        }
    }

    @Override
    public void onTabSelected(int position, View view, TabGroup tabGroup) {
        FragmentActivity activity = getActivity();
        if (activity instanceof FileSelectActivity) {
            FileSelectActivity fileSelectActivity = (FileSelectActivity) activity;
            fileSelectActivity.setTabPosition("image_", position);
        }
        // Any position other than 0 shows the image tab.
        if (position == 0) {
            showFileTab();
        } else {
            showImageTab();
        }
    }

    private void showFileTab() {
        // Each switch creates a new fragment, so the old tab's state is dropped.
        // commitAllowingStateLoss keeps the commit from throwing once the host state has been
        // saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ex, new AppListFragment2()).commitAllowingStateLoss();
    }

    private void showImageTab() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ex, new FileGridFragment()).commitAllowingStateLoss();
    }

}
