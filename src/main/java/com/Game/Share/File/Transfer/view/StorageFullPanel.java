/*
 * Shows a panel over the activity's decor view that tells whether free space on the storage path
 * covers requiredBytes, and lists files loaded by FileCategoryLoader. The views are inflated
 * lazily on the first show, which also computes the state and starts the load; later shows reuse
 * them. hide slides the panel out and detaches it when the animation ends. The continue button
 * sends a retry command carrying the held task's id through SendActivity or ReceiveActivity, then
 * hides. The activity is held weakly, and show, hide and the retry do nothing once it is gone or
 * finishing.
 */
package com.Game.Share.File.Transfer.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ReceiveActivity;
import com.Game.Share.File.Transfer.SendActivity;
import com.Game.Share.File.Transfer.adapter.FileSelectAdapter2;
import com.Game.Share.File.Transfer.bean.FileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.transfer.Analytics;
import app.transfer.FileCategoryLoader;
import app.transfer.LoadCallback;
import app.transfer.LoadResult;
import app.transfer.SizeFormatter;
import app.transfer.StoragePathUtil;
import app.transfer.DensityUtil;
import app.transfer.StoragePaths;

import xyz.alsanex.sharesdk.task.Task;

public class StorageFullPanel implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener {
    /**
     * With the default of 0, the panel shows its normal view whenever free space is zero or more.
     */
    private long requiredBytes;

    private long getFreeSpace() {
        return StoragePathUtil.getAvailableSpace(StoragePathUtil.getStoragePath());
    }

    public void setRequiredBytes(long requiredBytes) {
        this.requiredBytes = requiredBytes;
    }

    /**
     * Enough when required minus free is zero or less. For example, 500 required with 300 free
     * gives 200, so there is not enough space and updateState shows 200 bytes as the shortage.
     */
    private boolean hasEnoughSpace() {
        if (requiredBytes - getFreeSpace() > 0)
            return false;
        return true;
    }

    public View panelView;
    private WeakReference<FragmentActivity> activityRef;
    private FileSelectAdapter2 listAdapter;
    private View warningView, normalView, continueButton;
    private TextView shortageText;
    private View emptyView;
    private Task task;

    public StorageFullPanel(FragmentActivity context) {
        super();
        activityRef = new WeakReference<FragmentActivity>(context);
    }

    private void createView() {
        if (!isActivityAlive()) {
            return;
        }
        View rootView = LayoutInflater.from(activityRef.get()).inflate(R.layout.cl, null, false);
        panelView = rootView;

        warningView = rootView.findViewById(R.id.ic);
        normalView = rootView.findViewById(R.id.mp);
        shortageText = rootView.findViewById(R.id.ey);

        View cancelView = rootView.findViewById(R.id.dm);
        cancelView.setOnClickListener(this);

        continueButton = rootView.findViewById(R.id.cr);
        continueButton.setOnClickListener(this);

        RecyclerView listView = rootView.findViewById(R.id.h8);
        listView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), RecyclerView.VERTICAL, false));
        listAdapter = new FileSelectAdapter2(this);
        listView.setAdapter(listAdapter);

        emptyView = rootView.findViewById(R.id.ni);

        // State is computed before the data loads, so the warning or normal view is right as soon
        // as the panel appears.
        updateState();

        loadData();
    }

    private boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
    }

    /**
     * The last visibility handed in by the owner; addPanel replays it so the bottom margin matches
     * the bars at the time of adding.
     */
    private int uiVisibility;

    public void setUiVisibility(int visibility) {
        this.uiVisibility = visibility;
    }

    private void loadData() {
        // The loaded list goes straight to updateList; the LoadResult is not used.
        new FileCategoryLoader().loadOtherFiles(new LoadCallback<FileItem>() {
            @Override
            public void onLoaded(List<FileItem> items, LoadResult<FileItem> result) {
                updateList(items);
            }
        });
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return this.task;
    }

    public Activity getActivity() {
        if (isActivityAlive()) {
            return activityRef.get();
        } else {
            return null;
        }
    }

    public void updateList(List<FileItem> items) {
        // filterList edits the same list in place before the adapter gets it, so the empty view
        // reflects the list after filtering.
        filterList(items);
        listAdapter.setItems(items);
        listAdapter.notifyDataSetChanged();
        // A null list also shows the empty view.
        emptyView.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void filterList(List<FileItem> items) {
        if (items != null && !items.isEmpty()) {
            List<FileItem> filtered = new ArrayList<>();
            for (FileItem item : items) {
                if (item.getPath() == null || !isPathExcluded(item.getPath())) {
                    filtered.add(item);
                }
            }
            items.removeAll(filtered);
        }
    }

    /**
     * Gives false for a null path, a missing storage path, a path without the storage path in it,
     * and the share directory itself. A path inside the share directory also gives false because
     * what follows starts with a slash. With storage /sd and share /sd/S: /sd/S/a gives false,
     * /sd/Sx gives true and /sd/D/b gives true.
     */
    private boolean isPathExcluded(String path) {
        String shareDir = StoragePaths.getInShareDir();
        String storageDir = StoragePathUtil.getStoragePath();
        if (path == null || storageDir == null || !path.contains(storageDir) || path.equals(shareDir)) {
            return false;
        }

        if (path.contains(shareDir)) {
            return !path.substring(shareDir.length()).startsWith("/");
        } else {
            return true;
        }
    }


    /**
     * Relies on the views inflated by createView, so it must not run before the first show.
     * hasEnoughSpace is evaluated for each view, and each evaluation queries free space again.
     */
    public void updateState() {
        normalView.setVisibility(hasEnoughSpace() ? View.VISIBLE : View.GONE);
        warningView.setVisibility(hasEnoughSpace() ? View.GONE : View.VISIBLE);
        if (!hasEnoughSpace()) {
            shortageText.setText(SizeFormatter.format(requiredBytes - getFreeSpace()));
        }
        continueButton.setEnabled(hasEnoughSpace());
    }

    public boolean isShowing() {
        // Showing means attached to a parent, so a panel that is sliding out still counts as
        // showing until its animation ends.
        return panelView != null && panelView.getParent() != null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dm) {
            hide();
        } else if (v.getId() == R.id.cr) {
            // The retry goes out before the slide-out starts.
            sendRetry();
            hide();
            Analytics.logEvent("NoEnoughSpace", "Receiver_Continue");
        }
    }

    /**
     * For the owner to call when free space or requiredBytes changes; it only redraws the state.
     */
    public void onSpaceChanged() {
        updateState();
    }

    public void show() {
        if (!isShowing() && isActivityAlive()) {
            if (panelView == null) {
                createView();
            }
            addPanel();
        }
    }

    public void removePanel() {
        if (panelView != null) {
            ViewParent parent = panelView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(panelView);
            }
        }
    }

    private void addPanel() {
        if (!isActivityAlive()) {
            return;
        }

        FragmentActivity activity = this.activityRef.get();
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            // Detaching first keeps the panel from being added twice, which would throw because a
            // view can have only one parent.
            removePanel();
            // With a navigation bar, the panel sits above it through a bottom margin of the bar's
            // height; without one, it is added with default layout params.
            if (getNavBarHeight() > 0) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = DensityUtil.getNavigationBarHeight(activity);
                ((FrameLayout) decorView).addView(panelView, lp);
            } else {
                ((FrameLayout) decorView).addView(panelView);
            }
            slideIn();
            panelView.setOnSystemUiVisibilityChangeListener(this);
            // Applies the stored visibility right away, since the listener only fires on later
            // changes.
            onSystemUiVisibilityChange(uiVisibility);
        }
    }

    private int getNavBarHeight() {
        if (isActivityAlive()) {
            return DensityUtil.getNavigationBarHeight(activityRef.get());
        } else {
            return 0;
        }
    }

    private void slideIn() {
        // Starts one measured panel height below its place and moves up over 100 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, panelView.getMeasuredHeight(), 0);
        animation.setDuration(100);
        panelView.startAnimation(animation);
    }

    private void slideOut() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, panelView.getMeasuredHeight());
        animation.setDuration(100);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching only after the slide keeps the animation visible; dropping the
                // listener stops a detached panel from reacting to bar changes.
                panelView.clearAnimation();
                panelView.setOnSystemUiVisibilityChangeListener(null);
                removePanel();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panelView.startAnimation(animation);

    }

    public void hide() {
        if (isActivityAlive()) {
            slideOut();
        }
    }

    private void sendRetry() {
        if (isActivityAlive()) {
            // The command is _mem_ok:retry: followed by the task id, with nothing after the colon
            // when no task is set; any other activity type sends nothing.
            Object activity = activityRef.get();
            if (activity instanceof SendActivity) {
                ((SendActivity) activity).sendCommand("_mem_ok:retry:" + (task != null ? task.getTaskId() : ""));
            } else if (activity instanceof ReceiveActivity) {
                ((ReceiveActivity) activity).sendCommand("_mem_ok:retry:" + (task != null ? task.getTaskId() : ""));
            }
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only exact values match: a visibility that combines hidden navigation with other flags
        // matches neither branch and leaves the margin as it is.
        if (visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            if (isShowing()) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panelView.getLayoutParams();
                lp.bottomMargin = 0;
                panelView.requestLayout();
            }
        } else if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            if (isShowing()) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panelView.getLayoutParams();
                // Restores the margin to the bar height, or 0 when the activity is gone.
                lp.bottomMargin = getNavBarHeight();
                panelView.requestLayout();
            }
        }
    }
}
