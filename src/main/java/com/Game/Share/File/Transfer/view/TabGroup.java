package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tabs: each child view is one tab, in child order. Tapping a tab selects it (the child's
 * selected state shows it) and tells the listener. The first tab starts selected, as the hosts
 * show its page without calling setCurrentPosition.
 */
public class TabGroup extends LinearLayout implements View.OnClickListener {

    public interface OnItemSelectListener {
        /**
         * @param position index of the selected child
         * @param view     the selected child
         * @param tabGroup this group
         */
        void onTabSelected(int position, View view, TabGroup tabGroup);
    }

    private OnItemSelectListener listener;
    private int index = 0;
    private boolean selectionEnabled = true;

    public TabGroup(Context context) {
        super(context);
    }

    public TabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setSelected(indexOfChild(child) == index);
        child.setOnClickListener(this);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the tab at position and tells the listener; the current tab again is ignored, so
     * setCurrentPosition(0) on a new group only marks the first tab (its hosts show that page
     * themselves) and does not report 0 before a saved tab is read.
     */
    public void setCurrentPosition(int position) {
        if (position < 0 || position >= getChildCount() || position == index) {
            return;
        }
        index = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (listener != null) {
            listener.onTabSelected(position, getChildAt(position), this);
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * While disabled, taps on the tabs are ignored (used during action mode).
     */
    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }

    @Override
    public void onClick(View v) {
        if (!selectionEnabled) {
            return;
        }
        setCurrentPosition(indexOfChild(v));
    }
}
