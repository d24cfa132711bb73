/*
 * Shows sent and received transfer history as two tabs. Each tab is a TransferListFragment built
 * with a "type" argument of 1 for send or 2 for receive, and tagged "send" or "receive". The
 * selected tab is saved on HistoryActivity under key "_app" and restored when the view is created.
 * During multi-select, the action mode callback changes the status bar colour and slides a bottom
 * panel up, and both button and menu clicks go through dispatchAction to the list that
 * getCurrentFragment finds. Closing the action mode restores the colour and runs finishSelection,
 * which refreshes the list, slides the panel away and turns sliding and tab switching back on.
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

public class HistoryFragment extends ActionBarFragment implements View.OnClickListener, TabGroup.OnItemSelectListener {

     /**
      * Status bar colour read in onPrepareActionMode and written back in onDestroyActionMode.
      */
     int savedStatusBarColor;
    /**
     * Made visible when the bottom panel finishes sliding in, and hidden as soon as it starts
     * sliding out.
     */
    public View contentPanel;

    private TabGroup tabGroup;
    private View sendButton;
    private View receiveButton;
    private View bottomPanel;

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

        sendButton = view.findViewById(R.id.de);
        sendButton.setOnClickListener(this);
        receiveButton = view.findViewById(R.id.ca);
        receiveButton.setOnClickListener(this);

        bottomPanel = view.findViewById(R.id.bh);
        // Measuring with spec 0 (UNSPECIFIED) gives the panel's natural height before layout.
        // Shifting the panel down by that height moves it fully off its resting place;
        // showBottomPanel and hideBottomPanel animate between this offset and 0.
        bottomPanel.measure(0, 0);
        bottomPanel.setTranslationY(bottomPanel.getMeasuredHeight());

        contentPanel = view.findViewById(R.id.ja);
        FragmentActivity activity = getActivity();
        // Only a saved position of 1 selects tab 1; otherwise the receive list is shown directly.
        if (activity instanceof HistoryActivity && ((HistoryActivity) activity).getTabPosition("_app") == 1) {
            tabGroup.setCurrentPosition(1);
        } else {
            showReceiveFragment();
        }
    }

    private void showFragment(BaseFragment fragment, String tag) {
        // replace puts a new instance in the container each time, and the tag is what
        // getCurrentFragment looks up later.
        getChildFragmentManager().beginTransaction().replace(R.id.cm, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(int position, View view, TabGroup tabGroup) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).setTabPosition("_app", position);
        }
        // The list is chosen by the tapped view's id, not by position, while the position saved
        // above is what onViewCreated reads back.
        if (view.getId() == R.id.lx) {
            showSendFragment();
        } else if (view.getId() == R.id.k7) {
            showReceiveFragment();
        }
    }

    private void showSendFragment() {
        TransferListFragment transferListFragment = new TransferListFragment();
        Bundle args = new Bundle();
        // Type 1 marks the send list; showReceiveFragment uses 2.
        args.putInt("type", 1);
        transferListFragment.setArguments(args);
        showFragment(transferListFragment,"send");
    }

    private void showReceiveFragment() {
        TransferListFragment transferListFragment = new TransferListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        transferListFragment.setArguments(args);
        showFragment(transferListFragment,"receive");
    }

    @Override
    public void onClick(View v) {
        // Bottom panel buttons send their view id through the same path as action mode menu items.
        dispatchAction(v.getId());
    }

    /**
     * True only when the host is HistoryActivity and its getType() is above zero; any other host
     * gives false.
     */
    public boolean hasSelection() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            return ( (HistoryActivity) activity).getType() > 0;
        }
        return false;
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
                // Item dd is always hidden; lx shows only when hasSelection is false, and m9 only
                // when getType() is not 1.
                menu.findItem(R.id.dd).setVisible(false);
                menu.findItem(R.id.lx).setVisible(!hasSelection());
                menu.findItem(R.id.m9).setVisible(!isSingleItemSelected());
                FragmentActivity activity = getActivity();
                // The status bar colour calls need Lollipop or later, so older devices skip the
                // colour change and the loading call but still get the bottom panel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                      // Saved before it is overwritten so onDestroyActionMode can restore it.
                      savedStatusBarColor = activity.getWindow().getStatusBarColor();
                    activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ag));
                    ((HistoryActivity) activity).showLoading();
                }
                showBottomPanel();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Menu clicks reach the visible list through the same dispatchAction that the
                // bottom buttons use.
                dispatchAction(item.getItemId());
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FragmentActivity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                    activity.getWindow().setStatusBarColor(savedStatusBarColor);
                    ((HistoryActivity)activity).hideLoading();
                }
                // finishSelection runs on every SDK level, because it only touches the list, the
                // panel, sliding and the tabs.
                finishSelection();
            }
        };
    }

    /**
     * True only for a HistoryActivity host whose getType() is exactly 1.
     */
    public boolean isSingleItemSelected() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            return ( (HistoryActivity) activity).getType() == 1;
        }
        return false;
    }

    public void showBottomPanel() {
        // Slides from the measured height up to 0 over 200 ms; contentPanel appears only once the
        // panel is fully in place.
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPanel, "translationY", bottomPanel.getMeasuredHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
                contentPanel.setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void hideBottomPanel() {
         ObjectAnimator animator = ObjectAnimator.ofFloat(bottomPanel, "translationY", 0 , bottomPanel.getMeasuredHeight());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Hidden at the start, so contentPanel is already gone while the panel slides out.
                contentPanel.setVisibility(View.GONE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    private TransferListFragment getCurrentFragment() {
        FragmentManager manager = getChildFragmentManager();
        TransferListFragment fragment;
        // Index 0 is looked up as "receive" and any other index as "send". The result is null when
        // no fragment has that tag yet, and every caller checks for null.
        if (tabGroup.getIndex() == 0) {
             fragment = (TransferListFragment)manager.findFragmentByTag("receive");
        } else {
            fragment = (TransferListFragment)manager.findFragmentByTag("send");
        }
        return fragment;
    }

    @Override
    public void trackMultiSelect() {
        // Entering multi-select clears any earlier selection in the visible list and locks both
        // activity sliding and tab switching until finishSelection unlocks them.
        super.trackMultiSelect();
        TransferListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.clearSelection();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).disableSlide();
        }
        tabGroup.setSelectionEnabled(false);
    }

    public void dispatchAction(int id) {
        TransferListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onActionSelected(id);
        }
    }

    public void finishSelection() {
        TransferListFragment fragment = getCurrentFragment();
        // When no list is found, nothing is reset here, so sliding and tab selection stay
        // disabled.
        if (fragment != null) {
            fragment.refreshAdapter();
            hideBottomPanel();
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).enableSlide();
            }
            tabGroup.setSelectionEnabled(true);
        }
    }

    public void onSelectionChanged(int number, List<FileInfo2> selectedList, boolean isReceive) {
        setActionTitle(getString(R.string.e, number));
        // Send needs at least one item and, in the receive list, no directories; receive needs
        // only one item. Example: three items selected in the receive list, one of them a folder,
        // leave send disabled and receive enabled.
        sendButton.setEnabled(number > 0 && !(isReceive && containsDirectory(selectedList)));
        receiveButton.setEnabled(number > 0);
        updateMenuIcons(number);
    }

    private boolean containsDirectory(List<FileInfo2> selectedList) {
        // A null list means nothing is selected, so it holds no directory.
        if (selectedList == null) {
            return false;
        }
        for (FileInfo2 item : selectedList) {
            // Checks the file system for each path at call time; a missing path is not a
            // directory, so it does not disable sending.
            if (new File(item.path).isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private void updateMenuIcons(int number) {
        // Runs only while an action mode is open; the icon and enabled state of m9 and lx depend
        // on whether the count is above zero.
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {
                menu.findItem(R.id.m9).setIcon(number > 0 ? R.mipmap.ah : R.mipmap.a5);
                menu.findItem(R.id.m9).setEnabled(number > 0);
                menu.findItem(R.id.lx).setIcon(number > 0 ? R.mipmap.af : R.mipmap.a4);
                menu.findItem(R.id.lx).setEnabled(number > 0);
            }
        }
    }
}
