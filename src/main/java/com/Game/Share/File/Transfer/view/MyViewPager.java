/*
 * A ViewPager whose swiping can be switched off with setSlideEnable. Touches then pass through
 * without the pager intercepting or handling them.
 */
package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    private boolean slideEnabled = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * 设置是否允许滑动和触摸事件
     */
    public void setSlideEnable(boolean enable) {
        slideEnabled = enable;
    }

    // 是否拦截触摸事件,false代表不拦截,true代表拦截
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When sliding is disabled, false is returned without calling super. The pager neither
        // steals the gesture from its children nor pages.
        return slideEnabled && super.onInterceptTouchEvent(ev);

    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slideEnabled && super.onTouchEvent(ev);

    }
}
