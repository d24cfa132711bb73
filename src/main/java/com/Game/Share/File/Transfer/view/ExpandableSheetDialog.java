/*
 * A bottom-sheet dialog that, once created, applies a stored height by pinning its window to the
 * bottom at full width. It also hooks a sheet callback onto a stored behavior so that hiding the
 * sheet dismisses the dialog. onCreate runs these steps in order after the base setup: first
 * height, then callback.
 */
package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ExpandableSheetDialog extends BottomSheetDialog {

    /**
     * Read during field initialization, which runs after the BottomSheetDialog constructor, so the
     * dialog's window already exists here.
     */
    private Window window = getWindow();
    private int height;
    private int maxHeight;
    private boolean created;
    private BottomSheetBehavior behavior;

    private final BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback(){

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Only the hidden state is handled; other states and sliding are ignored. After
            // dismissing, the sheet's expanded offset is set to 4 pixels.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                ExpandableSheetDialog.this.dismiss();
                BottomSheetBehavior.from(bottomSheet).setExpandedOffset(4);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    public ExpandableSheetDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.created = true;
        initialize();
        applyHeight();
        attachBehaviorCallback();
    }

    private void initialize() {

    }

    /**
     * Pins the window to the bottom with the configured height, if one is set.
     */
    private void applyHeight() {
        int h = this.height;
        // A positive height is the only case that changes the window; width always becomes full
        // width.
        if (h > 0) {
            // A height of 0 or less leaves the window layout as it is.
            this.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, h);
            this.window.setGravity(Gravity.BOTTOM);
        }
    }

    private BottomSheetBehavior getSheetBehavior() {
        return this.behavior;
    }

    private void attachBehaviorCallback() {
        // Attaches only when a behavior is held; the getter just returns the field.
        if (this.getSheetBehavior() != null) {
            this.behavior.addBottomSheetCallback(this.behaviorCallback);
        }

    }
}
