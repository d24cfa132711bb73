package com.king.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ZXingLite 1.x's ViewfinderView: dims the camera preview outside a centred square
 * frame, draws the frame's corners and a moving scan line.
 */
public class ViewfinderView extends View {
    private final Paint maskPaint = new Paint();
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private int laserY;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewfinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maskPaint.setColor(0x60000000);
        cornerPaint.setColor(Color.parseColor("#1FB3E2"));
        cornerPaint.setStyle(Paint.Style.FILL);
    }

    public Rect getFrame() {
        return frame;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int side = Math.min(w, h) * 5 / 8;
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        frame.set(left, top, left + side, top + side);
        canvas.drawRect(0, 0, w, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, w, h, maskPaint);
        int len = side / 10;
        int t = Math.max(4, side / 80);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + t, cornerPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + t, frame.top + len, cornerPaint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + t, cornerPaint);
        canvas.drawRect(frame.right - t, frame.top, frame.right, frame.top + len, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - t, frame.left + len, frame.bottom, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + t, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - len, frame.bottom - t, frame.right, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - t, frame.bottom - len, frame.right, frame.bottom, cornerPaint);
        if (side > 0) {
            laserY = (laserY + Math.max(1, side / 60)) % side;
            canvas.drawRect(frame.left + t, frame.top + laserY, frame.right - t, frame.top + laserY + 2, cornerPaint);
            postInvalidateDelayed(30, frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
