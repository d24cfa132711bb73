package com.Game.Share.File.Transfer.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Caps this layout's own measured height at three quarters of its measured width. A width of 400
 * px gives at most 300 px, and a shorter height is kept as it is.
 */
public class AdCoverLayout extends FrameLayout {
    public AdCoverLayout(Context context) {
        super(context);
    }

    public AdCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Limits the height to three quarters of the measured width.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // A width of zero would cap the height at zero, so the cap is skipped until a width is
        // known.
        if (width > 0) {
            int height = getMeasuredHeight();
            int maxHeight = (int) (width * 0.75f);
            if (height > maxHeight) {
                setMeasuredDimension(width, maxHeight);
            }
        }
    }
}
