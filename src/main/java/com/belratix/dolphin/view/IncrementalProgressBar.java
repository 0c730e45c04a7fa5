/*
 * Custom view that paints a green rectangle from the left edge over part/total of its width;
 * setBarProgress stores the pair and requests a redraw, and onDraw paints it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar filled for part of total.
 */
public class IncrementalProgressBar extends View {
    private final Paint paint = new Paint();
    private int total;
    private int part;

    public IncrementalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(46, 125, 50));
    }

    public void setBarProgress(int total, int part) {
        this.total = total;
        this.part = part;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (total > 0) {
            // Part is capped at total so the fill never passes the right edge; with total 4 and
            // part 1 on a 200-pixel view the rectangle ends at 50. When total is zero or less,
            // nothing is drawn.
            canvas.drawRect(0, 0, getWidth() * Math.min(part, total) / (float) total, getHeight(), paint);
        }
    }
}
