/*
 * Paints a filled rectangle in the primary color across a horizontal span of the view, given as
 * fractions of its width. updateClipHightlight converts the fractions to pixels using the width
 * cached at the last layout, so calls made before layout give an empty rectangle. clearPointer
 * empties the rectangle again.
 */
package com.telrenor.ssrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class HighlightClipVisualizerView extends View {
    private int height;
    private int width;
    private Paint paint = new Paint();

    private float percentLeft = 0f;
    private float percentRight = 0f;

    Rect r = new Rect(0,0,0,0);

    public HighlightClipVisualizerView(Context context) {
        super(context);
        init();
    }

    public HighlightClipVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStrokeWidth(4f);
        paint.setAntiAlias(true);
    }

    public void updateClipHightlight(float percentLeft, float percentRight) {
        this.percentLeft = percentLeft;
        this.percentRight = percentRight;

        // Pixels are fixed at call time: width 1000 with 0.2 and 0.5 gives x 200 to 500 over the
        // full height. A later size change is not reflected until the next call.
        r = new Rect ((int)(percentLeft*width),0,(int)(percentRight*width),height);
        invalidate();
    }

    /**
     * Resets the fractions and empties the drawn rectangle.
     */
    public void clearPointer(){
        this.percentLeft = 0f;
        this.percentRight = 0f;
        r.setEmpty();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for updateClipHightlight; both stay 0 until the first layout.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        canvas.drawRect(r, paint);

        paint.setStyle(Paint.Style.STROKE);
        // Color.alpha(0) evaluates to 0, a fully transparent color, so this outline pass leaves no
        // visible mark.
        paint.setColor(Color.alpha(0));
        canvas.drawRect(r, paint);

    }
}
