/*
 * Shows transfer history in two tabs, each a HistoryListFragment in R.id.cm: "type" 2 tagged
 * "receive" or "type" 1 tagged "send". The chosen tab is saved on HistoryActivity under "_file".
 * Preparing the action mode swaps the status bar color and slides a bottom button panel up.
 * Destroying it restores the color, clears the active list's selection and slides the panel back
 * down. Panel buttons and menu items both pass their id to the active list's onMenuItemSelected.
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

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.bean.FileInfo2;
import com.Game.Share.File.Transfer.view.TabGroup;

import java.io.File;
import java.util.List;

public class TransferTabFragment extends ActionBarFragment implements View.OnClickListener, TabGroup.OnItemSelectListener {

    private TabGroup tabGroup;
    private View firstActionButton;
    private View secondActionButton;
    private View slidePanel;
    /**
     * Written in onPrepareActionMode and restored in onDestroyActionMode on API 21 and above.
     */
    int savedStatusBarColor;
    public View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.tabGroup = view.findViewById(R.id.fd);
        this.tabGroup.setOnItemSelectListener(this);
        this.tabGroup.setCurrentPosition(0);

        this.firstActionButton = view.findViewById(R.id.ca);
        this.firstActionButton.setOnClickListener(this);
        this.secondActionButton = view.findViewById(R.id.de);
        this.secondActionButton.setOnClickListener(this);

        this.slidePanel = view.findViewById(R.id.bh);
        // Measuring with both specs 0 (UNSPECIFIED) gives the panel a height before layout. That
        // height is the hidden offset and the start or end point of both slide animations.
        this.slidePanel.measure(0, 0);
        // Start with the panel hidden below its own height
        this.slidePanel.setTranslationY(this.slidePanel.getMeasuredHeight());

        this.contentView = view.findViewById(R.id.ja);

        FragmentActivity activity = getActivity();
        // Only a saved position of 1 selects the send tab. Otherwise the receive tab is shown,
        // which matches position 0.
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            int tabPosition = historyActivity.getTabPosition("_file");
            if (tabPosition == 1) {
                tabGroup.setCurrentPosition(1);
            } else {
                showReceiveTab();
            }
        } else {
            showReceiveTab();
        }
    }

    private void showTab(BaseFragment fragment, String tag) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.cm, fragment, tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(int index, View view, com.Game.Share.File.Transfer.view.TabGroup group) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            historyActivity.setTabPosition("_file", index);
        }

        // Picks the tab by the clicked view's id rather than by index. Any other id changes
        // nothing.
        if (view.getId() == R.id.lx) {
            showSendTab();
        } else if (view.getId() == R.id.k7) {
            showReceiveTab();
        }
    }

    private void showSendTab() {
        HistoryListFragment listFragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        listFragment.setArguments(args);
        showTab(listFragment, "send");
    }

    private void showReceiveTab() {
        HistoryListFragment listFragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        listFragment.setArguments(args);
        showTab(listFragment, "receive");
    }

    /**
     * Example: three items selected with multiSelect true and one of them a directory. The first
     * button is enabled and the second is disabled. With multiSelect false, directories do not
     * matter and any selection above zero enables both buttons.
     */
    public void updateSelection(int selectedCount, List<FileInfo2> items, boolean multiSelect) {
        setActionTitle(getString(R.string.e, selectedCount));

        this.secondActionButton.setEnabled(
                selectedCount > 0 && (!multiSelect || !containsDirectory(items)));
        this.firstActionButton.setEnabled(selectedCount > 0);

        updateMenuState(selectedCount);
    }

    /**
     * Checks the file system for each item on every call and stops at the first directory. A null
     * list counts as having none.
     */
    private boolean containsDirectory(List<FileInfo2> items) {
        if (items == null) return false;
        for (FileInfo2 item : items) {
            File file = new File(item.path);
            if (file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private void updateMenuState(int selectedCount) {
        // Does nothing outside action mode or when the menu is absent.
        if (this.actionMode == null) return;
        Menu menu = this.actionMode.getMenu();
        if (menu == null) return;
        menu.findItem(R.id.m9).setIcon(selectedCount > 0 ? R.mipmap.ah : R.mipmap.a5);
        menu.findItem(R.id.m9).setEnabled(selectedCount > 0);
        menu.findItem(R.id.lx).setIcon(selectedCount > 0 ? R.mipmap.af : R.mipmap.a4);
        menu.findItem(R.id.lx).setEnabled(selectedCount > 0);
    }

    /**
     * Slides the panel from its measured height to 0 in 200 ms. The content view becomes visible
     * only once the slide ends.
     */
    public void animatePanelIn() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.slidePanel, "translationY", new float[]{(float) this.slidePanel.getMeasuredHeight(), 0.0f});
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                contentView.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200L);
        animator.start();
    }

    /**
     * Hides the content view as soon as the slide starts, the reverse of animatePanelIn.
     */
    public void animatePanelOut() {
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(this.slidePanel, "translationY", new float[]{0.0f, (float) this.slidePanel.getMeasuredHeight()});
        slideOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                animator.removeAllListeners();
            }

            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                contentView.setVisibility(View.GONE);
            }
        });
        slideOut.setDuration(200L);
        slideOut.start();
    }

    @Override
    public ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.a, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                menu.findItem(R.id.dd).setVisible(false);
                // Send is shown only when hasSelection is false, meaning the host is not a
                // HistoryActivity or its type is 0 or less.
                menu.findItem(R.id.lx).setVisible(!hasSelection());
                menu.findItem(R.id.m9).setVisible(!isSingleMode());

                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(
                            getResources().getColor(R.color.ag));
                }

                animatePanelIn();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                onActionSelected(menuItem.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                onActionModeFinished();
            }
        };
    }

    /**
     * True only when the host is a HistoryActivity whose type is 1.
     */
    public boolean isSingleMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            return historyActivity.getType() == 1;
        }
        return false;
    }

    public boolean hasSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            return historyActivity.getType() > 0;
        }
        return false;
    }

    /**
     * Index 0 maps to "receive" and any other index to "send". The result is null until the
     * replace transaction has run, because commitAllowingStateLoss is asynchronous.
     */
    private HistoryListFragment getActiveFragment() {
        FragmentManager childFm = getChildFragmentManager();
        if (tabGroup.getIndex() == 0) {
            return (HistoryListFragment) childFm.findFragmentByTag("receive");
        } else {
            return (HistoryListFragment) childFm.findFragmentByTag("send");
        }
    }

    /**
     * Toggles select-all in the visible list, then locks the activity's sliding and tab switching.
     * onActionModeFinished unlocks both.
     */
    @Override
    public void trackMultiSelect() {
        super.trackMultiSelect();
        HistoryListFragment active = getActiveFragment();
        if (active != null) {
            active.toggleSelectAll();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            historyActivity.disableSlide();
        }
        this.tabGroup.setSelectionEnabled(false);
    }

    public void onActionSelected(int actionId) {
        HistoryListFragment active = getActiveFragment();
        if (active != null) {
            active.onMenuItemSelected(actionId);
        }
    }

    /**
     * Every reset step is inside the null check. If no active list is found, the panel stays up
     * and sliding and tabs stay locked.
     */
    public void onActionModeFinished() {
        HistoryListFragment active = getActiveFragment();
        if (active != null) {
            active.clearSelection();
            animatePanelOut();
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).enableSlide();
            }
            this.tabGroup.setSelectionEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        onActionSelected(view.getId());
    }


}
