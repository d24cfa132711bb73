/*
 * Hosts the send and receive history lists under a tab bar, swapping a HistoryListFragment2 of
 * type 1 or 2 into the child container and recording the chosen tab in HistoryActivity. It also
 * drives selection mode. The action-mode callback builds the menu, tints the status bar and slides
 * up a bottom bar with send and delete buttons. Ending the mode restores the color, hides the bar
 * and unlocks tabs and activity sliding. Menu clicks and bottom-bar clicks both go through
 * handleAction to the list fragment of the current tab, found by its tag, while onSelectionChanged
 * enables buttons and menu icons to match a selection count.
 */
package com.Game.Share.File.Transfer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.view.TabGroup;

import java.io.File;
import java.util.List;

public class TransferTabFragment2 extends SelectableFragment implements View.OnClickListener, TabGroup.OnItemSelectListener {
    /**
     * Status bar color saved when action mode is prepared and put back when it is destroyed.
     */
    int savedStatusBarColor;
    private TabGroup tabGroup;
    public View contentArea;

    private View actionBar;
    private View sendButton;
    private View deleteButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = view.findViewById(R.id.fd);
        tabGroup.setOnItemSelectListener(this);
        tabGroup.setCurrentPosition(0);
        sendButton = view.findViewById(R.id.ca);
        sendButton.setOnClickListener(this);

        deleteButton = view.findViewById(R.id.de);
        deleteButton.setOnClickListener(this);

        actionBar = view.findViewById(R.id.bh);
        // Measuring with 0, which is MeasureSpec.UNSPECIFIED with size 0, gives the bar its
        // natural height before layout. The translation parks it that far below its place, out of
        // view until showActionBar runs.
        actionBar.measure(0, 0);
        actionBar.setTranslationY(actionBar.getMeasuredHeight());

        contentArea = view.findViewById(R.id.ja);

        // Reopen the tab the activity last recorded
        FragmentActivity activity = getActivity();
        // The position is read under "_image", the key onTabSelected writes; any other position,
        // or another host activity, falls back to the receive list.
        if (activity instanceof HistoryActivity && ((HistoryActivity) activity).getTabPosition("_image") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showReceiveFragment();
        }
    }

    private void switchFragment(BaseFragment fragment, String tag) {
        // commitAllowingStateLoss lets the swap go through after the activity has saved its state
        // instead of throwing, though such a swap can be lost on restore. The tag is how
        // currentListFragment finds the list later.
        getChildFragmentManager().beginTransaction().replace(R.id.cm, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(int position, View v, TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).setTabPosition("_image", position);
        }
        // Tabs are told apart by view id: R.id.lx opens the send list (type 1) and R.id.k7 the
        // receive list (type 2).
        if (v.getId() == R.id.lx) {
            showSendFragment();
        } else if (v.getId() == R.id.k7) {
            showReceiveFragment();
        }
    }

    public void showActionBar() {
        // Slides from one bar height below its place up to zero over 200 ms; the content area
        // becomes visible only once the slide ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(actionBar, "translationY", actionBar.getMeasuredHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                contentArea.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void hideActionBar() {
        // The content area is hidden as the slide down starts, not after it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(actionBar, "translationY", 0, actionBar.getMeasuredHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                contentArea.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    private void showSendFragment() {
        HistoryListFragment2 fragment = new HistoryListFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        fragment.setArguments(bundle);
        switchFragment(fragment, "send");
    }

    private void showReceiveFragment() {
        HistoryListFragment2 fragment = new HistoryListFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        fragment.setArguments(bundle);
        switchFragment(fragment, "receive");
    }

    /**
     * True when the host is HistoryActivity with a type above 0; onPrepareActionMode hides the
     * share item then.
     */
    public boolean hasSelection() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity && ((HistoryActivity) activity).getType() > 0;
    }

    @NonNull
    @Override
    public ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.a, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem closeItem = menu.findItem(R.id.dd);
                closeItem.setVisible(false);

                MenuItem shareItem = menu.findItem(R.id.lx);
                shareItem.setVisible(!hasSelection());

                MenuItem selectItem = menu.findItem(R.id.m9);
                selectItem.setVisible(!isSingleSelected());

                FragmentActivity activity = TransferTabFragment2.this.getActivity();
                // getStatusBarColor and setStatusBarColor exist only from Lollipop on; the old
                // color is kept for onDestroyActionMode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
                }

                showActionBar();
                // False reports to ActionMode that the menu was not updated.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Menu item ids reach the current list fragment unchanged.
                handleAction(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = TransferTabFragment2.this.getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                exitSelectionMode();
            }
        };
    }

    /**
     * True only when the host is HistoryActivity with type exactly 1; the select item is hidden
     * then.
     */
    public boolean isSingleSelected() {
        FragmentActivity activity = getActivity();
        return activity instanceof HistoryActivity && ((HistoryActivity) activity).getType() == 1;
    }

    private HistoryListFragment2 currentListFragment() {
        FragmentManager manager = getChildFragmentManager();
        // Index 0 maps to the "receive" tag and any other index to "send"; null comes back when no
        // fragment holds that tag.
        if (tabGroup.getIndex() == 0) {
            return (HistoryListFragment2) manager.findFragmentByTag("receive");
        } else {
            return (HistoryListFragment2) manager.findFragmentByTag("send");
        }
    }

    /**
     * Does nothing when the current tab has no list fragment.
     */
    public void handleAction(int id) {
        HistoryListFragment2 fragment = currentListFragment();
        if (fragment != null) {
            fragment.onMenuItemSelected(id);
        }
    }

    public void onSelectionChanged(int count, List<FileInfo2> infos, boolean ignoreFile) {
        setActionTitle(getString(R.string.e, count));
        // Example: count 2 with ignoreFile true and one path a directory on disk disables delete
        // but leaves send enabled; with ignoreFile false only the count matters.
        deleteButton.setEnabled(count > 0 && (!ignoreFile || (ignoreFile && !containsFolder(infos))));
        sendButton.setEnabled(count > 0);

        updateMenuIcons(count);
    }

    /**
     * Checks the file system at each path and stops at the first directory; a null list counts as
     * no folder.
     */
    private boolean containsFolder(List<FileInfo2> infos) {
        boolean containsFolder = false;
        if (infos != null) {
            for (FileInfo2 info : infos) {
                File file = new File(info.path);
                if (file.isDirectory()) {
                    containsFolder = true;
                    break;
                }
            }
        }

        return containsFolder;
    }

    private void updateMenuIcons(int count) {
        // Before action mode starts, actionMode is null and nothing changes; with count 0 both
        // items switch to their other icon and are disabled.
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                MenuItem selectItem = menu.findItem(R.id.m9);
                selectItem.setIcon(count > 0 ? R.mipmap.ah : R.mipmap.a5);
                selectItem.setEnabled(count > 0);

                MenuItem shareItem = menu.findItem(R.id.lx);
                shareItem.setIcon(count > 0 ? R.mipmap.af : R.mipmap.a4);
                shareItem.setEnabled(count > 0);
            }
        }
    }

    @Override
    public void trackMultiSelect() {
        // After the base class starts multi-select, the current list's selection is cleared and
        // tab switching and activity sliding are locked until exitSelectionMode.
        super.trackMultiSelect();
        HistoryListFragment2 fragment = currentListFragment();
        if (fragment != null) {
            fragment.clearSelection();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).disableSlide();
        }
        tabGroup.setSelectionEnabled(false);
    }

    public void exitSelectionMode() {
        // Every restoring step, including hiding the bar and unlocking tabs and sliding, runs only
        // when a list fragment is found for the current tab.
        HistoryListFragment2 fragment = currentListFragment();
        if (fragment != null) {
            fragment.resetSelection();
            hideActionBar();
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).enableSlide();
            }
            tabGroup.setSelectionEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The send and delete buttons pass their view ids, so the list fragment handles them as it
        // does menu ids.
        handleAction(v.getId());
    }
}
