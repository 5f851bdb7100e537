/*
 * Computes the x and y offsets for a parallax image from the scroll position passed to
 * setCurrentScroll, both scaled by a ratio.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;

import com.bridatra.palabre.util.ViewUtils;

public class ParallaxOffsetCalculator implements uk.co.a.a.c.b_2 {
    private static final String logTag = ParallaxOffsetCalculator.class.getSimpleName();

    private final int imageHeight;
    private final int minOffset;
    private int viewHeight;
    private int currentScroll;

    public ParallaxOffsetCalculator(Context context, int viewHeight, int imageHeight) {
        this.imageHeight = imageHeight;
        this.viewHeight = viewHeight;
        this.minOffset = ViewUtils.dpToPx(context, 125);
    }

    @Override
    public int[] a(float x, float y, float ratio) {
        // Example with viewHeight 1000, imageHeight 600, minOffset 250 and ratio 0.5: at
        // currentScroll 1000 and y 100, result is -(100 - 350) * 0.5 = 125; at currentScroll 0 it
        // is -375, which is clamped to 0 below.
        float result = -(y - (currentScroll - (viewHeight - imageHeight) - minOffset)) * ratio;
        return new int[]{
            (int) (x * ratio),
            //Prevent image from being offset upwards
            (int) (result < 0 ? 0 : result)
        };
    }

    public void setCurrentScroll(int currentScroll) {
        this.currentScroll = currentScroll;
    }
}
