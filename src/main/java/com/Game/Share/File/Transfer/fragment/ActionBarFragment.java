/*
 * Base class for history-screen fragments that adds a multi-select options-menu entry and runs it
 * as a support action mode built from the subclass's callback. The entry's visibility follows
 * selectHidden, which setSelectHidden changes before forcing the menu to be rebuilt. While its
 * view exists, the fragment is registered as a back handler with a HistoryActivity host, and
 * ending the action mode re-enables that activity's slide.
 */
package com.Game.Share.File.Transfer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;

import com.Game.Share.File.Transfer.HistoryActivity;
import com.Game.Share.File.Transfer.R;

import app.transfer.Analytics;

public abstract class ActionBarFragment extends BaseFragment implements ActionModeHost {

    /**
     * Set by startMultiSelect and cleared by finishActionMode and canEnterActionMode; the null
     * checks elsewhere rely on that reset.
     */
    protected ActionMode actionMode;

    /**
     * Starts true, so the select entry stays hidden until a subclass calls setSelectHidden(false).
     */
    private boolean selectHidden = true;

    private MenuItem selectMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never invoked for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).addBackHandler(this);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof HistoryActivity) {
            ((HistoryActivity) activity).removeBackHandler(this);
        }
        // Ends any open action mode along with the view, so it does not stay open after the view
        // is gone.
        finishActionMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.e, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs again after each invalidateOptionsMenu, so the entry's visibility always reflects
        // the current selectHidden.
        selectMenuItem = menu.findItem(R.id.lv);
        if (selectMenuItem != null) {
            selectMenuItem.setVisible(!selectHidden);
        }
    }

    public void setSelectHidden(boolean hidden) {
        selectHidden = hidden;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public abstract ActionMode.Callback createActionModeCallback();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.lv) {
            startMultiSelect();
        }
        // The selection is not reported as consumed; the superclass result is returned either way.
        return super.onOptionsItemSelected(item);
    }

    public void startMultiSelect() {
        FragmentActivity activity = getActivity();
        // Hosts that are not an AppCompatActivity get no action mode and no analytics event.
        if (activity instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(createActionModeCallback());
            trackMultiSelect();
        }
    }

    public void trackMultiSelect() {
        Analytics.logEvent("Click_History", "MultiSelect");
    }

    public void setActionTitle(String title) {
        if (actionMode != null) {
            actionMode.setTitle(title);
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).enableSlide();
            }
        }
    }

    // Finishes an active action mode; returns whether one was active.
    @Override
    public boolean canEnterActionMode() {
        if (actionMode == null) {
            return false;
        } else {
            actionMode.finish();
            actionMode = null;
            FragmentActivity activity = getActivity();
            if (activity instanceof HistoryActivity) {
                ((HistoryActivity) activity).enableSlide();
            }
            return true;
        }
    }

}
