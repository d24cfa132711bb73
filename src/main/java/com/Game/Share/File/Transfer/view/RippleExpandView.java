/*
 * Draws concentric rings that expand and fade to show a ripple. The inner radius grows 1px every
 * 16 ms from initialRadius up to initialRadius+spacing, then jumps back. Because the outer rings
 * are spaced exactly that far apart, the loop appears continuous. onSizeChanged sets the spacing,
 * startRipple drives the radius, and onDraw works out each ring's alpha from its distance to the
 * edge.
 */
package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.Game.Share.File.Transfer.R;

import app.transfer.DensityUtil;

public class RippleExpandView extends View {

    public Handler handler = new Handler();
    public int radius;// 当前最内层圆环半径
    public int initialRadius;// 最内层圆环的初始半径
    private int viewWidth;
    private int viewHeight;
    private Paint paint;
    private int ringCount;// 圆环个数
    private int borderWidth;// 边框宽度
    private int color;// 颜色
    /**
     * For example, a width of 300, a border of 2 and 3 rings gives (150-1)/4 = 37px.
     */
    public int spacing;//(半径-边框宽度一半)/(n+1) 表示每一层的差值
    public RippleExpandView(Context context) {
        this(context, null);
    }

    public RippleExpandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleExpandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {// 属性读取
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RippleExpandView);
        // 最内层圆环的半径
        initialRadius = typedArray.getDimensionPixelSize(0, DensityUtil.dpToPx(getContext(), 45));
        borderWidth = typedArray.getDimensionPixelSize(3, DensityUtil.dpToPx(getContext(), 1));
        color = typedArray.getColor(1, Color.BLACK);
        ringCount = typedArray.getInteger(2, 3);
        typedArray.recycle(); // 通过调用TypedArray的recycle()方法来回收资源，因为一般情况下，系统为了节省资源，都把TypedArray的数组缓存起来重复使用，所以一定要调用回收方法

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);//空心的
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int smallerSize = Math.min(widthSize, heightSize);
        // The measured size is always square at the smaller requested size, whatever the spec
        // modes.
        setMeasuredDimension(smallerSize, smallerSize);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {//宽度发生改变后的处理
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // Until the first size change, spacing is 0. The ripple then resets every tick and stays
        // at initialRadius.
        spacing = (viewWidth / 2 - borderWidth / 2) / (ringCount + 1);
        radius = initialRadius;//初始化的最内层圆环半径
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAlpha(255);
        for (int n = 0; n < ringCount; n++) {
            // 透明度是变化的
            float r = radius + spacing * n;
            // Rings fade linearly toward the half-width and stay at 0 beyond it. On a 300px view,
            // r=75 gives alpha 127.
            int alpha = Math.max(0, (int) (255 - r * 255 / (viewWidth / 2)));
            paint.setAlpha(alpha);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius + spacing * n, paint);
        }
    }
    //动画开始
    public void startRipple() {
        // Stops any earlier loop first, so repeated starts don't stack up and speed the ripple.
        stopRipple();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
                radius++;
                // After growing by one spacing, the radius returns to the start. The second ring
                // now sits where the first began, so the pattern repeats with no visible jump.
                if (radius > initialRadius + spacing) {
                    radius = initialRadius;
                }
                invalidate();
                handler.postDelayed(this, 16);
            }
        });
    }
    // 让动画停下来
    public void stopRipple() {
        handler.removeCallbacksAndMessages(null);
    }
}
