/*
 * Draws an indeterminate spinner as one stroked arc that rotates and alternately grows and
 * shrinks, redrawing itself every frame. Each onDraw advances startAngle and sweep, moves the
 * stroke color one unit per channel toward a palette entry, then paints the arc into rectF, which
 * onSizeChanged fits to the view. The ProgressBar's own drawing is bypassed because super.onDraw
 * is never called.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.bridatra.palabre.util.ViewUtils;

import java.util.Arrays;

public class ProgressView extends ProgressBar {

    RectF rectF = new RectF(0, 0, 0, 0);

    Paint paint;

    int startAngle = 0;
    int sweepMax = 320;
    int sweep = 320;

    /**
     * Working RGB color; initPainter replaces it with a copy of colors[0], so stepping it never
     * alters the palette rows.
     */
    int[] currentColor = {0, 0, 0};

    boolean growing = false;

    int colorIndex = 1;

    final int[][] colors = new int[][] {
            {3, 190, 214},
            {3, 190, 214},
            {3, 190, 214},
            {3, 190, 214}
    };

    public ProgressView(Context context) {
        super(context);
        initPainter(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPainter(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPainter(context);
    }

    /**
     * After each channel moves one step, switches to the next palette entry once all three
     * channels match the target, wrapping from index 3 back to 0.
     */
    private void advanceColor() {
        advance(0);
        advance(1);
        advance(2);

        if (currentColor[0] == colors[colorIndex][0] &&
                currentColor[1] == colors[colorIndex][1] &&
                currentColor[2] == colors[colorIndex][2]) {
            if (colorIndex == 3) {
                colorIndex = 0;
            } else {
                colorIndex++;
            }

        }
    }

    /**
     * Moves one channel by at most 1 toward the target: after a decrement the value is still at or
     * above the target, so the second test cannot undo it; a channel already equal stays put.
     */
    private void advance(int colorComponent) {
        if (currentColor[colorComponent] > colors[colorIndex][colorComponent]) {
            currentColor[colorComponent]--;
        }
        if (currentColor[colorComponent] < colors[colorIndex][colorComponent]) {
            currentColor[colorComponent]++;
        }
    }

    private void initPainter(Context ctx) {
        paint = new Paint();
        paint.setStrokeWidth(ViewUtils.dpToPx(ctx, 3));
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(Color.argb(255, colors[0][0], colors[0][1], colors[0][2]));
        currentColor = Arrays.copyOf(colors[0], colors[0].length);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(growing) {
            startAngle += 15;
        } else {
            startAngle += 5;
        }

        if(startAngle >= 360) {
            startAngle -= 360;
        }

        // sweep starts at 320 and drops by 10 per frame, so the drawn arc (sweepMax - sweep) grows
        // 10, 20, ... until sweep hits 0 after 32 frames with a 320-degree arc; growing then
        // flips, and the arc shrinks back while rotating three times faster.
        if(!growing) {
            sweep -= 10;
        } else {
            sweep += 10;
        }
        if(sweep == 0 || sweep == sweepMax) {
            growing = !growing;
        }

        advanceColor();

        paint.setColor(Color.argb(255, currentColor[0], currentColor[1], currentColor[2]));

        canvas.drawArc(rectF, startAngle, sweepMax - sweep, false, paint);

        // Schedules the next frame, so the animation keeps running for as long as the view is
        // drawn.
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insets the arc 5 px from each edge; until the first size change rectF is empty and no
        // arc is visible.
        rectF = new RectF(5, 5, w - 5, h - 5);
    }
}
