/*
 * Hosts a two-tab history screen where each tab swaps in a HistoryFileFragment child, tagged
 * "receive" with type 2 or "send" with type 1, and records the chosen tab in HistoryActivity under
 * "_all". trackMultiSelect clears the child's selection and locks the tabs and the host's sliding.
 * The action mode callback tints the status bar and slides the bottom bar up. Menu items and the
 * bottom bar's buttons all go through handleActionItem to the child that matches the current tab.
 * Destroying the action mode restores the status bar color, resets the child, hides the bar and
 * unlocks tabs and sliding.
 */
package com.Game.Share.File.Transfer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.view.TabGroup;

import java.io.File;
import java.util.List;

public class HistoryAllFragment extends SelectableFragment implements View.OnClickListener, ActionModeHost, TabGroup.OnItemSelectListener {
    private TabGroup tabGroup;
    private View deleteButton;
    private View bottomBar;
    public View contentContainer;
    private View openButton;
    /**
     * Status bar color saved when the action mode is prepared and put back when it is destroyed;
     * only read and written on Lollipop and later.
     */
    int savedStatusBarColor;

    /**
     * The menu is inflated from R.menu.a; onPrepareActionMode then always hides dd, hides lx when
     * hasSelection is true and m9 when isSingleSelected is true.
     */
    @Override
    public ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.a, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.findItem(R.id.dd).setVisible(false);
                menu.findItem(R.id.lx).setVisible(!hasSelection());
                menu.findItem(R.id.m9).setVisible(!isSingleSelected());

                FragmentActivity activity = getActivity();
                // Window.getStatusBarColor and setStatusBarColor exist only from Lollipop, and
                // getActivity is null once the fragment is detached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
                }
                showBottomBar();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                handleActionItem(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                onActionModeDestroyed();
            }
        };
    }

    /**
     * Maps tab index 0 to the "receive" child and any other index to "send". The result is null
     * when no child with that tag is attached yet, for example while a replace transaction is
     * still pending, so every caller checks it.
     */
    private HistoryFileFragment getCurrentFragment() {
        FragmentManager manager = getChildFragmentManager();
        HistoryFileFragment fragment;
        if (tabGroup.getIndex() == 0) {
            fragment = (HistoryFileFragment) manager.findFragmentByTag("receive");
        } else {
            fragment = (HistoryFileFragment) manager.findFragmentByTag("send");
        }
        return fragment;
    }

    public void handleActionItem(int id) {
        HistoryFileFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onActionSelected(id);
        }
    }

    /**
     * When no child is found, none of the cleanup runs: the bottom bar, tab lock and host sliding
     * are left as they are.
     */
    public void onActionModeDestroyed() {
        HistoryFileFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.resetAdapter();
            hideBottomBar();

            FragmentActivity host = getActivity();
            if (host instanceof HistoryActivity) {
                ((HistoryActivity) host).enableSlide();
            }
            tabGroup.setSelectionEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = view.findViewById(R.id.fd);
        tabGroup.setOnItemSelectListener(this);
        tabGroup.setCurrentPosition(0);

        deleteButton = view.findViewById(R.id.de);
        deleteButton.setOnClickListener(this);
        openButton = view.findViewById(R.id.ca);
        openButton.setOnClickListener(this);

        bottomBar = view.findViewById(R.id.bh);
        // measure(0, 0) passes UNSPECIFIED specs, so the bar reports its natural height; shifting
        // it down by that height parks it just below its place, ready for showBottomBar.
        bottomBar.measure(0, 0);
        bottomBar.setTranslationY(bottomBar.getMeasuredHeight());
        contentContainer = view.findViewById(R.id.ja);

        FragmentActivity host = getActivity();
        // With a saved position of 1 only the tab is moved here; otherwise the receive child is
        // added directly.
        if (host instanceof HistoryActivity && ((HistoryActivity) host).getTabPosition("_all") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showReceiveFragment();
        }
    }

    private void replaceFragment(final BaseFragment baseFragment, String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.cm, baseFragment, tag);
        // commitAllowingStateLoss does not throw after the activity has saved its state, though
        // the change can then be lost on restore. The commit also runs later, not at once.
        transaction.commitAllowingStateLoss();
    }

    /**
     * True only for a HistoryActivity host whose getType() is above 0; isSingleSelected narrows
     * this to exactly 1. Example: type 1 hides both lx and m9, type 2 hides only lx, and type 0 or
     * another host hides neither.
     */
    public boolean hasSelection() {
        FragmentActivity host = getActivity();
        return host instanceof HistoryActivity && ((HistoryActivity) host).getType() > 0;
    }

    public boolean isSingleSelected() {
        FragmentActivity host = getActivity();
        return host instanceof HistoryActivity && ((HistoryActivity) host).getType() == 1;
    }

    public void showBottomBar() {
        // Slides from the measured height up to 0 in 200 ms; the content container becomes visible
        // only when the slide ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", bottomBar.getMeasuredHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                contentContainer.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void hideBottomBar() {
        // The reverse slide hides the content container as soon as it starts; removeAllListeners
        // at the end detaches this one-shot listener.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", 0, bottomBar.getMeasuredHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                contentContainer.setVisibility(View.GONE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    @Override
    public void onTabSelected(int position, View view, TabGroup tabGroup) {
        FragmentActivity host = getActivity();
        if (host instanceof HistoryActivity) {
            ((HistoryActivity) host).setTabPosition("_all", position);
        }
        // Tab views are told apart by view id: lx loads the send list, k7 the receive list, and
        // any other id only records the position.
        if (view.getId() == R.id.lx) {
            showSendFragment();
        } else if (view.getId() == R.id.k7) {
            showReceiveFragment();
        }
    }

    private void showSendFragment() {
        HistoryFileFragment fragment = new HistoryFileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        fragment.setArguments(bundle);

        replaceFragment(fragment, "send");
    }

    private void showReceiveFragment() {
        HistoryFileFragment fragment = new HistoryFileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        fragment.setArguments(bundle);

        replaceFragment(fragment, "receive");
    }

    @Override
    public void onClick(View v) {
        // The delete and open buttons share the menu path, so the child receives R.id.de or
        // R.id.ca as the action id.
        handleActionItem(v.getId());
    }

    public void updateSelectionState(int count, List<FileInfo2> list, boolean isHasDir) {
        setActionTitle(getString(R.string.e, count));
        // Delete needs at least one item and, when isHasDir is set, no listed path that is a
        // directory now. Example: count 2, isHasDir true, one path a folder on disk gives delete
        // off and open on.
        deleteButton.setEnabled(count > 0 && (!isHasDir || (isHasDir && !containsDirectory(list))));
        openButton.setEnabled(count > 0);
        updateMenuIcons(count);
    }

    private boolean containsDirectory(List<FileInfo2> list) {
        if (list == null) {
            return false;
        }
        for (FileInfo2 info : list) {
            // Checks the file system on each call; File.isDirectory is false for a path that no
            // longer exists.
            if (new File(info.path).isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private void updateMenuIcons(int count) {
        // Runs only while an action mode exists. With count 0 both items get the a5 and a4 icons
        // and are disabled; otherwise they get ah and af and are enabled.
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                menu.findItem(R.id.m9).setIcon(count > 0 ? R.mipmap.ah : R.mipmap.a5);
                menu.findItem(R.id.m9).setEnabled(count > 0);
                menu.findItem(R.id.lx).setIcon(count > 0 ? R.mipmap.af : R.mipmap.a4);
                menu.findItem(R.id.lx).setEnabled(count > 0);
            }
        }
    }

    @Override
    public void trackMultiSelect() {
        // After the base class runs, the current child's selection is cleared, host sliding is
        // disabled and tab switching is locked; onActionModeDestroyed undoes the last two.
        super.trackMultiSelect();
        HistoryFileFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.cancelSelection();
        }
        FragmentActivity host = getActivity();
        if (host instanceof HistoryActivity) {
            ((HistoryActivity) host).disableSlide();
        }
        tabGroup.setSelectionEnabled(false);
    }
}
