/*
 * Draws one full-height vertical line at a position given as a fraction of the view's width,
 * redrawn on each updatePlayerPercent call. The line paint starts transparent, so nothing shows
 * until ChangePointerColor supplies a color.
 */
package com.telrenor.ssrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class PointerVisualizerView extends View {
    private int height;
    private int width;
    private Paint pointerPaint = new Paint();

    private float percent = 0f;

    public PointerVisualizerView(Context context) {
        super(context);
        init();
    }

    public PointerVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Takes a color resource id, not a color value, because it is resolved through
     * ContextCompat.getColor; it does not trigger a redraw.
     */
    public void ChangePointerColor(int color) {
        pointerPaint.setColor(ContextCompat.getColor(getContext(),color));
    }

    private void init() {
        pointerPaint.setStrokeWidth(4f);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }

    public void updatePlayerPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public void clearPointer(){
        this.percent = 0f;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Percent 0.25 on a width of 800 puts the line at x 200; before layout the width is 0 and
        // the line sits at x 0.
        canvas.drawLine(percent * width, 0,  percent * width, height, pointerPaint);
    }
}
