/*
 * Draws a circular progress ring: a full background circle, plus an arc that starts at startAngle
 * and sweeps progress/max of 360 degrees. The arc is drawn in one colour or with a sweep gradient.
 * Styled attributes give the initial values, onMeasure forces a square, and onSizeChanged builds
 * the arc rectangle that onDraw uses. The setters for progress and colours request a redraw from
 * any thread through postInvalidate.
 */
package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.Game.Share.File.Transfer.R;

import app.transfer.DensityUtil;

public class CircleProgress extends View {

    private int progressBgColor;
    private int progressColor;

    private Paint paint;
    private long progress, max;
    private int thickness;
    private RectF arcRect;
    private int startAngle;

    private int[] gradientColors;
    private float[] gradientPositions;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    // 初始化属性 最大值 最小值 厚度 进度条颜色 进度条背景颜色 起始角度
    private void initAttrs(AttributeSet attrs) {

        // Reads values by index from the CircleProgress styleable. Without attributes the defaults
        // are progress 0, max 100, a 2dp stroke, the app colour for the arc, light grey for the
        // background, and a start angle of -90 (twelve o'clock).
        Context context = getContext();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
        progress = ta.getInteger(4, 0);
        max = ta.getInteger(3, 100);
        thickness = ta.getDimensionPixelSize(2, DensityUtil.dpToPx(context, 2));
        Resources resources = context.getResources();
        progressColor = ta.getColor(5, resources.getColor(R.color.ag));
        progressBgColor = ta.getColor(0, Color.LTGRAY);
        startAngle = ta.getInteger(1, -90);
        ta.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    }

    // 画布绘制
    @Override
    public void onDraw(Canvas canvas) {
        // The background goes first, so the progress arc is painted on top of it.
        super.onDraw(canvas);
        drawBackground(canvas);
        drawProgress(canvas);
    }

    /**
     * Both dimensions are set to the smaller requested size while keeping each original mode. For
     * example, 300x200 becomes 200x200.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int smallerSize = Math.min(widthSize, heightSize);
        super.onMeasure(MeasureSpec.makeMeasureSpec(smallerSize, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(smallerSize, MeasureSpec.getMode(heightMeasureSpec)));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangle is centred on the origin because the draw methods translate the canvas to
        // the view centre. Insetting by half the stroke keeps the arc's outer edge inside the
        // bounds. The inset uses the thickness at the time of the last size change.
        arcRect = new RectF(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        arcRect.inset(thickness / 2, thickness / 2);
    }

    // 背景绘制
    private void drawBackground(Canvas canvas) {
        // save/restore keeps the translation from leaking into drawProgress. The radius is half
        // the shorter side minus half the stroke, so the stroke fits inside the view.
        canvas.save();//画布的保存与恢复
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        paint.setColor(progressBgColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        canvas.drawCircle(0, 0, Math.min(getMeasuredWidth() / 2, getMeasuredHeight() / 2) - thickness / 2, paint);

        canvas.restore();//画布的保存与恢复
    }

    // 进度绘制
    private void drawProgress(Canvas canvas) {
        // Rotating by startAngle lets the arc always start at angle 0. It also makes a sweep
        // gradient begin at the arc's start.
        canvas.save();//画布的保存与恢复
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        canvas.rotate(startAngle, 0, 0);
        if (gradientColors != null) {// 开启渐变
            SweepGradient sweepGradient = new SweepGradient(0, 0, gradientColors, gradientPositions);
            paint.setShader(sweepGradient);
        } else {// 关闭渐变,显示单色
            paint.setShader(null);
            paint.setColor(progressColor);
        }
        // The sweep is progress*360/max degrees. For example, 25 of 100 gives a 90-degree arc. The
        // shader is cleared afterwards so the next frame's background circle is not
        // gradient-painted.
        canvas.drawArc(arcRect, 0, progress * 360f / (max * 1f), false, paint);
        paint.setShader(null);
        canvas.restore();//画布的保存与恢复
    }

    // 最大值
    public void setMax(long max) {
        // Only stores the value. The new ratio shows at the next redraw.
        this.max = max;
    }

    public long getMax() {
        return max;
    }

    // 进度
    public void setProgress(long progress) {
        this.progress = progress;
        postInvalidate();
    }

    public long getProgress() {
        return progress;
    }

    // 进度条背景色
    public void setProgressBgColor(int color) {
        this.progressBgColor = color;
        postInvalidate();
    }

    /**
     * Setting a solid colour also clears any gradient, because drawProgress only uses
     * progressColor when gradientColors is null.
     */
    public void setProgressColor(int color) {
        this.progressColor = color;
        setGradientColors(null, null);
        postInvalidate();
    }

    // 厚度
    public void setThickness(int thickness) {
        // Only stores the value, with no redraw. The background picks it up at the next draw, and
        // the arc inset at the next size change.
        this.thickness = thickness;
    }

    public int getThickness() {
        return thickness;
    }

    //渐变颜色的调节
    public void setGradientColors(int[] colors, float[] gradientPositions) {
        // Passing null colours switches back to the solid progressColor. The positions array goes
        // straight to SweepGradient, so it must be null or match the colours in length.
        this.gradientColors = colors;
        this.gradientPositions = gradientPositions;
        postInvalidate();
    }

}
