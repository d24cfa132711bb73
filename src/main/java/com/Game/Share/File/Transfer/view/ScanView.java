/*
 * A square ViewGroup that draws a radar-style scan and places its children evenly on a circle.
 * onMeasure sets radius and center, and both onDraw and onLayout rely on them. The drawing goes in
 * layers: a filled disc, a rotating sweep gradient, then stroked rings. startScan posts rotateTask
 * on the main looper, which adds speedFactor degrees to sweepAngle every 16 ms. stopScan removes
 * it.
 */
package com.Game.Share.File.Transfer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.Game.Share.File.Transfer.R;

public class ScanView extends ViewGroup {
    public Handler handler = new Handler(Looper.getMainLooper());
    public float sweepAngle;// 扫描旋转角度
    public int speedFactor = 1;
    private float radius;// 扫描视图半径
    private PointF center;// 圆心坐标
    private Paint paint;//扫描线
    private int sweepStartColor;// 扫描视图开始的颜色
    private int sweepEndColor;// 扫描视图结束时的颜色
    private float angleStep;// 每个图标的角度步骤
    private int childInset;// 孩子离圆圈的插图
    private int ringColor;// 环圈的颜色属性
    private int ringCount;// 环的数量 对应canvas绘制的圆圈数
    private int ringWidth;
    private int fillColor;//圆心填充色
    /**
     * The task removes its own pending copies before reposting, so only one chain runs. A
     * speedFactor of 1 takes about 5.8 s per turn (360 ticks of 16 ms).
     */
    private Runnable rotateTask = new Runnable() {// 旋转动画 不断改变扫描角度
        @Override
        public void run() {
            handler.removeCallbacks(this);
            sweepAngle += speedFactor;// 扫描角度增加
            // The angle wraps once it exceeds 360. A speedFactor that does not divide 360 never
            // lands exactly on 360.
            if (sweepAngle > 360) {
                sweepAngle = 0;
            }
            invalidate();//重新绘制
            handler.postDelayed(this, 16);
        }
    };

    public void setSpeedFactor(int speedFactor) {//速度因子 每次绘制增加的角度
        this.speedFactor = speedFactor;
    }

    public int getSpeedFactor() {
        return speedFactor;
    }

    public void stopScan() {
        handler.removeCallbacksAndMessages(null);
    }

    public void startScan() {
        // Stopping first means repeated calls don't queue several tasks that would speed up the
        // rotation.
        stopScan();
        handler.post(rotateTask);
    }

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(attrs);
    }
// 画笔初始化  参数
    private void initPaint(AttributeSet attrs) {
        readAttributes(attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);//抗锯齿/ 防抖动
        paint.setColor(sweepEndColor);
    }

    private void readAttributes(AttributeSet attrs) {// 属性读取
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ScanView);
        sweepStartColor = typedArray.getColor(5, Color.GREEN);
        sweepEndColor = typedArray.getColor(3, Color.YELLOW);
        ringColor = typedArray.getColor(0, Color.BLACK);
        ringCount = typedArray.getInteger(1, 2);
        ringWidth = typedArray.getDimensionPixelSize(2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        childInset = typedArray.getDimensionPixelSize(4, 0);// 子布局的间隔
        fillColor = typedArray.getColor(6, Color.WHITE);
        typedArray.recycle();
    }

    // 图标绘制
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCenterFill(canvas);
        drawSweep(canvas);
        drawRings(canvas);
    }

    private void drawCenterFill(Canvas canvas) {// 中心填充 画圆 实心
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        // Uses center and radius from onMeasure, so drawing needs a measure pass first. This fill
        // also sets FILL style for drawSweep, so the draw order matters.
        canvas.drawCircle(center.x, center.y, radius, paint);
    }

    private void drawSweep(Canvas canvas) {// 扫描动画
        // The gradient is built fresh each frame and rotated by sweepAngle. The shader is cleared
        // afterwards so the rings are drawn in solid ringColor.
        SweepGradient sweepGradient = new SweepGradient(center.x, center.y, new int[]{sweepStartColor, sweepEndColor}, null);
        paint.setShader(sweepGradient);// 画笔的渐变效果
        canvas.save();
        canvas.rotate(sweepAngle, center.x, center.y);
        canvas.drawCircle(center.x, center.y, radius, paint);
        canvas.restore();
        paint.setShader(null);
    }

    private void drawRings(Canvas canvas) {// 圈圈绘制 绘制空心圆圈
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        // For example, with radius 150 and 2 rings, the step is 75. The rings are drawn at 150 and
        // 75 minus half the stroke width, which keeps the outer ring inside the view.
        float step = radius * 1f / ringCount;// 相邻圆环的半径间距
        for (int i = 0; i < ringCount; i++) {
            float offset = i * step;// 半径缩小的值
            canvas.drawCircle(center.x, center.y, radius - offset - ringWidth / 2, paint);//圆心不变 半径逐渐缩小
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int smallerSize = Math.min(width, height);// 取最小
        setMeasuredDimension(smallerSize, smallerSize);
        // Radius and center are recomputed on every measure pass from the square side.
        radius = smallerSize * 1f / 2;// 半径为边长的一半
        center = new PointF(smallerSize / 2, smallerSize / 2);
    }
// 子view沿圆周均匀分布
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();// 子view的数量
        // With no children the step is infinite, but the loop below then never runs.
        updateAngleStep(count);// 每个子view之间的角度（度） 360/n
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Child centres sit on a circle childInset inside the edge. Angle 0 is to the right of
            // centre, and because screen y grows downward, angles increase clockwise. With 4
            // children, child 1 is placed directly below the centre.
            int orbitRadius = (int) (radius - childInset);// 子view中心所在圆的半径
            // x = x0 + R*cos(a)
            double childCenterX = center.x + orbitRadius * Math.cos(Math.toRadians(angleStep * i));
            // y = y0 + R*sin(a)
            double childCenterY = center.y + orbitRadius * Math.sin(Math.toRadians(angleStep * i));

            // Child bounds are centred on the computed point. The half sizes use integer division,
            // so odd sizes shift the child by up to 1px.
            int left = (int) (childCenterX - childWidth / 2);
            int top = (int) (childCenterY - childHeight / 2);

            int right = (int) (childCenterX + childWidth / 2);//图标中心位值加上右边宽度
            int bottom = (int) (childCenterY + childHeight / 2);//图标中心位值加上下边宽度

            layoutChild(child, left, top, right, bottom);
        }
    }

    private void updateAngleStep(int count) {
        // For example, 6 children give 60 degrees between neighbours.
        angleStep = 360f / count;
    }

    private void layoutChild(View child, int left, int top, int right, int bottom) {
        child.layout(left, top, right, bottom);
    }
}
