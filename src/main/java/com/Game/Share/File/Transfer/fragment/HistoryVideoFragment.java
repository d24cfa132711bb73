/*
 * Runs a two-tab history screen whose tabs each load a HistoryFileFragment2 child, tagged
 * "receive" with type 2 or "send" with type 1, and records the selected tab in HistoryActivity
 * under "_video". During multi-select, trackMultiSelect clears the child's selection and freezes
 * the tabs and host sliding. The action mode callback recolors the status bar and raises the
 * bottom bar. Every menu action and bottom-bar click is routed by id through handleActionItem to
 * the child for the current tab. When the action mode ends the saved color returns and
 * onActionModeDestroyed resets the child, lowers the bar and unfreezes tabs and sliding.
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

/**
 * 文件历史浏览列表
 */
public class HistoryVideoFragment extends SelectableFragment implements View.OnClickListener, ActionModeHost, TabGroup.OnItemSelectListener {
    /**
     * Holds the status bar color from before the action mode tint, written in onPrepareActionMode
     * and read back in onDestroyActionMode on Lollipop and later.
     */
    public int savedStatusBarColor;
    private TabGroup tabGroup;

    private View deleteButton;
    private View openButton;
    private View bottomBar;
    public View contentContainer;

    @Override
    public ActionMode.Callback createActionModeCallback() {
        // R.menu.a is inflated once; each prepare pass hides dd, hides lx while hasSelection holds
        // and m9 while isSingleSelected holds.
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
                // The status bar color calls need Lollipop, and a detached fragment has no
                // activity, so both are checked first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
                }
                showBottomBar();
                // Returning true tells the framework the menu was updated, matching the visibility
                // changes above.
                return true;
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
     * True only when the host is a HistoryActivity with getType() equal to 1; hasSelection accepts
     * any type above 0. Example: type 2 shows m9 but hides lx.
     */
    public boolean isSingleSelected() {
        FragmentActivity host = getActivity();
        return host instanceof HistoryActivity && ((HistoryActivity) host).getType() == 1;
    }

    public boolean hasSelection() {
        FragmentActivity host = getActivity();
        return host instanceof HistoryActivity && ((HistoryActivity) host).getType() > 0;
    }

    /**
     * Index 0 selects the "receive" child and any other index the "send" child. Null comes back
     * while no child with that tag is attached, for instance before a pending transaction has run,
     * so callers guard against it.
     */
    private HistoryFileFragment2 getCurrentFragment() {
        FragmentManager manager = getChildFragmentManager();
        HistoryFileFragment2 fragment;
        if (tabGroup.getIndex() == 0) {
            fragment = (HistoryFileFragment2) manager.findFragmentByTag("receive");
        } else {
            fragment = (HistoryFileFragment2) manager.findFragmentByTag("send");
        }
        return fragment;
    }

    public void handleActionItem(int id) {
        HistoryFileFragment2 fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.handleMenuAction(id);
        }
    }

    /**
     * Without a current child nothing here runs, so the bar stays up and the tabs stay locked.
     */
    public void onActionModeDestroyed() {
        HistoryFileFragment2 fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.resetSelection();
            hideBottomBar();

            FragmentActivity host = getActivity();
            if (host instanceof HistoryActivity) {
                ((HistoryActivity) host).enableSlide();
            }
            tabGroup.setSelectionEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Open and delete clicks pass their own view ids, R.id.ca and R.id.de, to the child's
        // handleMenuAction.
        handleActionItem(v.getId());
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

        openButton = view.findViewById(R.id.ca);
        openButton.setOnClickListener(this);

        deleteButton = view.findViewById(R.id.de);
        deleteButton.setOnClickListener(this);

        bottomBar = view.findViewById(R.id.bh);
        // UNSPECIFIED measure specs give the bar's natural height; translating it by that height
        // hides it below its slot until showBottomBar.
        bottomBar.measure(0, 0);
        bottomBar.setTranslationY(bottomBar.getMeasuredHeight());
        contentContainer = view.findViewById(R.id.ja);

        FragmentActivity host = getActivity();
        // A saved position of 1 only moves the tab here; any other case adds the receive child at
        // once.
        if (host instanceof HistoryActivity && ((HistoryActivity) host).getTabPosition("_video") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showReceiveFragment();
        }
    }

    private void replaceFragment(final BaseFragment baseFragment, String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.cm, baseFragment, tag);
        // The replace is queued rather than run at once, and commitAllowingStateLoss avoids an
        // exception if the activity state was already saved.
        transaction.commitAllowingStateLoss();
    }

    public void showBottomBar() {
        // Moves the bar from its measured height to 0 over 200 ms and shows the content container
        // once it arrives.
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
        // The content container goes away as the bar starts sliding down; the listener removes
        // itself when the animation ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", 0, bottomBar.getMeasuredHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                contentContainer.setVisibility(View.GONE);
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

    public void updateSelectionState(int count, List<FileInfo2> list, boolean isHasDir) {
        setActionTitle(getString(R.string.e, count));
        // Delete stays off with no items, or when isHasDir is set and any listed path is a
        // directory on disk. Example: count 3, isHasDir false gives both buttons on.
        deleteButton.setEnabled(count > 0 && (!isHasDir || (isHasDir && !containsDirectory(list))));
        openButton.setEnabled(count > 0);
        updateMenuIcons(count);
    }

    private boolean containsDirectory(List<FileInfo2> list) {
        if (list == null) {
            return false;
        }
        for (FileInfo2 info : list) {
            // A null list or a list of missing paths yields false, since isDirectory is false for
            // anything that does not exist.
            if (new File(info.path).isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private void updateMenuIcons(int count) {
        // Nothing changes without an active action mode. Count 0 gives the a5 and a4 icons and
        // disabled items; a positive count gives ah and af and enabled items.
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
        // The base class runs first; then the child's selection is cleared and tabs and host
        // sliding are frozen until onActionModeDestroyed.
        super.trackMultiSelect();
        HistoryFileFragment2 fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.clearSelection();
        }
        FragmentActivity host = getActivity();
        if (host instanceof HistoryActivity) {
            ((HistoryActivity) host).disableSlide();
        }
        tabGroup.setSelectionEnabled(false);
    }

    @Override
    public void onTabSelected(int position, View view, TabGroup tabGroup) {
        FragmentActivity host = getActivity();
        if (host instanceof HistoryActivity) {
            ((HistoryActivity) host).setTabPosition("_video", position);
        }
        // The tapped view's id picks the child: lx loads send, k7 loads receive, and other ids
        // only store the position.
        if (view.getId() == R.id.lx) {
            showSendFragment();
        } else if (view.getId() == R.id.k7) {
            showReceiveFragment();
        }
    }

    private void showSendFragment() {
        HistoryFileFragment2 fragment = new HistoryFileFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        fragment.setArguments(bundle);

        replaceFragment(fragment, "send");
    }

    private void showReceiveFragment() {
        HistoryFileFragment2 fragment = new HistoryFileFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        fragment.setArguments(bundle);

        replaceFragment(fragment, "receive");
    }
}
