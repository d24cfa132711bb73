/*
 * Draws a horizontal progress bar from its own layered progress drawable, with a "flow" image that
 * slides right inside the filled part. onDraw paints the background and progress layers, then the
 * flow image at flowOffset. A handler task started on attach moves flowOffset by 4px every 16 ms
 * and wraps it. The fields flowing, flowOffset and flowAtStart are shared between the draw pass
 * and that task. resetFlow stops the task and puts the flow state back.
 */
package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.transfer.DensityUtil;

// 带有流动条的进度条
public class GradientProgressBar extends ProgressBar {

    /**
     * The flow image's left edge in pixels. It is -flowWidth when the image sits just off the left
     * edge.
     */
    public int flowOffset;// 流动条的偏移量
    private Drawable progressDrawable;// 进度条的背景 和 进度 图片
    private Drawable flowDrawable;//流动体的图片
    /**
     * Set by drawFlow once progress reaches 30%. Cleared only by resetFlow, so the animation keeps
     * moving until detach.
     */
    public boolean flowing;
    public int flowWidth = DensityUtil.dpToPx(getContext(), 40);
    /**
     * Becomes true once the image has entered from the left. From then on its alpha fades with
     * distance.
     */
    public boolean flowAtStart;
    public Handler handler = new Handler();
    private Paint paint = new Paint();

    public GradientProgressBar(Context context) {
        super(context);
        initPaints();
    }

    public GradientProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GradientProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * The progress drawable is captured once here. onDraw keeps using this instance.
     */
    private void initPaints() {
        progressDrawable = getProgressDrawable();
        paint.setAntiAlias(false);
        paint.setDither(false);
    }

    /**
     * The flow width becomes the image's intrinsic width, and the image starts fully off the left
     * edge.
     */
    public void setFlowDrawable(Drawable flowDrawable) {
        this.flowDrawable = flowDrawable;
        if (flowDrawable != null) {
            flowWidth = flowDrawable.getIntrinsicWidth();//固定宽
            flowOffset = -flowWidth;
        }
    }

    //视图的重新绘制 绘制背景 绘制进度柱  流动体
    @Override
    public synchronized void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only these layers and the flow image are drawn. A
        // drawable that is not a LayerDrawable gets no bar, only the flow.
        if (progressDrawable instanceof LayerDrawable) {// 判断进度条的背景是正常还是有图层的
            LayerDrawable layers = (LayerDrawable) progressDrawable;
            Drawable backgroundDrawable = layers.findDrawableByLayerId(android.R.id.background);
            drawLayer(canvas, backgroundDrawable);

            Drawable progressPart = layers.findDrawableByLayerId(android.R.id.progress);
            drawProgressLayer(canvas, progressPart);
        }

        drawFlow(canvas);
    }

    // 绘制流动体
    public void drawFlow(Canvas canvas) {
        if (flowDrawable != null) {
            // For example, progress 25 of 100 gives ratio 0.25, or 25 percent. That is below 30,
            // so no flow is drawn and flowing is not set.
            float ratio = getProgress() * 1f / getMax();
            int percent = (int) (100 * ratio);
            if (percent < 30) {
                return;//低于30%的时候没有漂游动的图标
            }

            flowing = true;
            canvas.save();
    // 设置图标的范围
            flowDrawable.setBounds(flowOffset, 0, flowOffset + flowWidth, getMeasuredHeight());
     // 4是移动的宽度步长，表示可以从左边进入

            if (flowOffset >= 0 && flowOffset <= 4) {
                flowAtStart = true;
            }

            if (flowAtStart) {
    // 当操作渐变体靠近进度条时立即逐渐消失到透明！
    // (总宽度 - 因为它可以超过我们的进度条，所以直接减去宽度，movewidth 表示移动 )/宽度  1个固定单位值
                float alphaPercent = (flowOffset / (getMeasuredWidth() * ratio - flowWidth));//1到0的渐变值 越靠近左边数值越小值越大
                // Alpha is based on how far the image has travelled through the filled width minus
                // the image width. With width 400, ratio 0.5 and flowWidth 40, the span is 160, so
                // offset 80 gives 0.5 and alpha 127. Clamping at 1 keeps alpha from going below 0.
                if (alphaPercent > 1){
                    alphaPercent = 1;
                }
                flowDrawable.setAlpha((int) (255 * (1 - alphaPercent)));
            }
    // 画布绘制
            flowDrawable.draw(canvas);
            // Alpha is restored so later draws of the same drawable are not left faded.
            flowDrawable.setAlpha(255);//透明度还原
            canvas.restore();
        }
    }

    // 画布绘制进度条的背景 即未完成的部分
    private void drawLayer(Canvas canvas, Drawable drawable) {
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());//设置画布的坐标原点
        drawable.draw(canvas);//绘制背景图片
        canvas.restore();
    }

    // 画布绘制进度条的正在进行部分
    private void drawProgressLayer(Canvas canvas, Drawable progress) {
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The progress layer's width is scaled to the padded content width. For example, 60 of 100
        // on a 300px content width gives 180px.
        progress.setBounds(0, 0,
                (int) (getProgress() * 1f / getMax() * (getMeasuredWidth() - getPaddingLeft() - getPaddingRight())),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        progress.draw(canvas);
        canvas.restore();
    }

    // 流动体每次向右移动4像素，超过进度位置后回到左侧
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any earlier task is removed first, so reattaching never runs two loops.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The task reposts itself every frame (16 ms) and keeps running while attached,
                // polling even when not flowing.
                handler.removeCallbacksAndMessages(null);
                if (!flowing) {
                    handler.postDelayed(this, 16);
                    return;
                }
                // A step of 4px per 16 ms tick is about 250px per second.
                flowOffset += 4;//移动宽度
                int filledWidth = (int) (getMeasuredWidth() * (getProgress() * 1f / getMax()));
                // Once the image's right edge would pass the filled end, it jumps back off the
                // left edge and must fade in again. With a filled width of 200 and a flowWidth of
                // 40, it wraps at offset 160.
                if (flowOffset >= filledWidth - flowWidth) {//如果超过进度条的位值
                    flowOffset = -flowWidth;
                    flowAtStart = false;
                }
                invalidate();
                handler.postDelayed(this, 16);

            }
        });

    }

    @Override
    public void onDetachedFromWindow() {// 取消附加到窗口上
        super.onDetachedFromWindow();
        resetFlow(); //暂停流动
    }

    //流动休息重置
    public void resetFlow() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Stops the ticking task and puts the flow state back to its starting values. Flow
        // restarts only after a later attach and a draw at 30% or more.
        flowOffset = -flowWidth;
        flowing = false;
        flowAtStart = false;
    }


}
