/*
 * Hosts the transfer history screen. A two-tab TabGroup swaps a TransferRecordFragment into the
 * child container, with type 2 and tag "receive" for tab 0 and type 1 and tag "send" for the other
 * tab, and the chosen tab is stored in HistoryActivity under "_audio". Multi-select runs through
 * an action mode from createActionModeCallback: preparing it tints the status bar and slides up
 * the bottom panel, menu items and panel buttons go through dispatchAction to the current page,
 * and ending it restores the color and calls finishSelection. The page reports changes to
 * onSelectionChanged, which updates the title, buttons and menu icons.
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

/**
 * 传输记录页，包含发送和接收两个标签
 */
public class SendReceiveFragment extends ActionBarFragment implements View.OnClickListener, TabGroup.OnItemSelectListener {
    private TabGroup tabGroup;
    private View bottomPanel;
    private View shareButton, selectAllButton;
    public View bodyView;
    /**
     * Status bar color captured in onPrepareActionMode and put back in onDestroyActionMode.
     */
    int savedStatusBarColor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabGroup = view.findViewById(R.id.fd);
        tabGroup.setOnItemSelectListener(this);
        tabGroup.setCurrentPosition(0);

        selectAllButton = view.findViewById(R.id.ca);
        selectAllButton.setOnClickListener(this);

        shareButton = view.findViewById(R.id.de);
        shareButton.setOnClickListener(this);

        bottomPanel = view.findViewById(R.id.bh);
        // measure(0, 0) uses unspecified specs, giving the panel's natural height before layout;
        // translating by that height parks it just below its resting place until showBottomPanel
        // runs.
        bottomPanel.measure(0, 0);
        bottomPanel.setTranslationY(bottomPanel.getMeasuredHeight());
        bodyView = view.findViewById(R.id.ja);

        FragmentActivity activity = getActivity();
        // A saved tab position of 1 only switches the tab group here; otherwise the receive page
        // is loaded directly.
        if (activity instanceof HistoryActivity && ((HistoryActivity) activity).getTabPosition("_audio")==1){
            tabGroup.setCurrentPosition(1);
        } else {
            showReceivePage();
        }
    }

    private void replaceFragment(BaseFragment fragment, String tag) {
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, where commit() would throw.
        getChildFragmentManager().beginTransaction().replace(R.id.cm, fragment, tag).commitAllowingStateLoss();
    }

    public void showBottomPanel(){
        // Slides the panel from its measured height up to 0 in 200 ms; the body view is made
        // visible only when the slide ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPanel, "translationY", bottomPanel.getMeasuredHeight(), 0f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                bodyView.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void hideBottomPanel(){
        // The reverse slide hides the body view as soon as the animation starts, then drops the
        // panel by its measured height.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPanel, "translationY", 0, bottomPanel.getMeasuredHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bodyView.setVisibility(View.GONE);
            }
        });
        animator.setDuration(200);
        animator.start();

    }

    @Override
    public void onTabSelected(int position, View v, TabGroup tabGroup) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity){
            ((HistoryActivity)activity).setTabPosition("_audio",position);
        }
        // The page is chosen by the clicked tab view's id, not by its position.
        if (v.getId() == R.id.lx) {
            showSendPage();
        } else if (v.getId() == R.id.k7) {
            showReceivePage();
        }
    }

    private void showSendPage() {
        TransferRecordFragment transferRecordFragment  = new TransferRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",1);
        transferRecordFragment.setArguments(bundle);
        replaceFragment(transferRecordFragment,"send");
    }

    private void showReceivePage() {
        TransferRecordFragment transferRecordFragment = new TransferRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",2);
        transferRecordFragment.setArguments(bundle);
        replaceFragment(transferRecordFragment,"receive");
    }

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
                // dd is hidden every time; lx is shown only when the activity type is not above 0,
                // and m9 only outside send mode (type 1).
                menu.findItem(R.id.dd).setVisible(false);
                menu.findItem(R.id.lx).setVisible(!hasSelection());
                menu.findItem(R.id.m9).setVisible(!isSendMode());

                FragmentActivity activity = getActivity();

                // 修改状态栏颜色
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    // The current color is saved before tinting so onDestroyActionMode can restore
                    // it; on older releases or without an activity the status bar is left alone.
                    savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
                }
                showBottomPanel();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                dispatchAction(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                // 恢复状态栏
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                }
                // Clears the page's selection, hides the panel and unlocks sliding and tab
                // switching.
                finishSelection();
            }
        };
    }


    /**
     * True only inside HistoryActivity with type 1; any other host counts as not sending.
     */
    public boolean isSendMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            return historyActivity.getType() == 1;
        }
        return false;
    }

    /**
     * Inside HistoryActivity any type above 0 counts; other hosts give false.
     */
    public boolean hasSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            HistoryActivity historyActivity = (HistoryActivity) activity;
            return historyActivity.getType() > 0;
        }
        return false;
    }

    /**
     * Share is enabled when something is selected and either no selected transfer has completed or
     * none of the items is a directory. E.g. with 2 selected, hasCompleted true and one path a
     * directory, it is disabled; the same with only files, it is enabled.
     */
    public void onSelectionChanged(int selectCount, List<FileInfo2> items, boolean hasCompleted) {
        // 本页面负责的UI
        setActionTitle(getString(R.string.e, selectCount));
        // 分享的可用性
        shareButton.setEnabled(selectCount > 0 && (!hasCompleted
                || hasCompleted && !containsDirectory(items)));

        // 修改全选按钮可用性
        selectAllButton.setEnabled(selectCount > 0);

        // 修改菜单UI
        updateMenuIcons(selectCount);
    }

    /**
     * Checks the file system at call time, so a path that no longer exists counts as not a
     * directory; a null list gives false.
     */
    private boolean containsDirectory(List<FileInfo2> items) {
        if (items == null)
            return false;
        for (FileInfo2 item : items) {
            File file = new File(item.path);
            if (file.isDirectory())
                return true;
        }
        return false;
    }

    // 修改菜单UI
    private void updateMenuIcons(int selectCount) {
        // Does nothing outside action mode; actionMode comes from ActionBarFragment. Each of m9
        // and lx gets its first icon and is enabled with at least one item selected, and gets its
        // second icon and is disabled with none.
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.m9);
                item.setIcon(selectCount > 0 ? R.mipmap.ah : R.mipmap.a5);
                item.setEnabled(selectCount > 0);
                item = menu.findItem(R.id.lx);
                item.setIcon(selectCount > 0 ? R.mipmap.af : R.mipmap.a4);
                item.setEnabled(selectCount > 0);
            }
        }
    }

    /**
     * Tab index 0 maps to the "receive" tag and any other index to "send"; returns null while no
     * page with that tag has been committed.
     */
    private TransferRecordFragment getCurrentTransferFragment() {
        FragmentManager fm = getChildFragmentManager();

        if (tabGroup.getIndex() == 0) {
            return (TransferRecordFragment) fm.findFragmentByTag("receive");
        } else {
            return (TransferRecordFragment) fm.findFragmentByTag("send");
        }
    }

    @Override
    public void trackMultiSelect() {
        // After the base handling, the current page enters selection mode and both activity
        // sliding and tab switching are locked, so getCurrentTransferFragment keeps returning the
        // same page until finishSelection unlocks them.
        super.trackMultiSelect();

        // select mode
        TransferRecordFragment frag = getCurrentTransferFragment();
        if (frag != null) {
            frag.resetSelectionMode();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).disableSlide();
        }
        tabGroup.setSelectionEnabled(false);
    }

    /**
     * Menu item ids and bottom-button ids are forwarded unchanged to the current page's
     * onActionItemClick; nothing happens without a page.
     */
    public void dispatchAction(int menuId) {
        TransferRecordFragment frag = getCurrentTransferFragment();
        if (frag != null) {
            frag.onActionItemClick(menuId);
        }
    }

    public void finishSelection() {
        TransferRecordFragment frag = getCurrentTransferFragment();
        // When no current page is found, the panel stays up and sliding and tabs stay locked.
        if (frag != null) {
            frag.clearSelection();
            hideBottomPanel();
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).enableSlide();
            }
            tabGroup.setSelectionEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The select-all and share buttons reuse dispatchAction, passing their view ids as action
        // ids.
        dispatchAction(v.getId());
    }
}
