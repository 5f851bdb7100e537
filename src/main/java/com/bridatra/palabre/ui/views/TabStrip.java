/*
 * A row of tab views that draws over itself: onViewPagerPageChanged stores the pager's position
 * and offset, and onDraw paints the indicator bar under that tab, sliding towards the next one,
 * plus a divider after each tab but the last. Colours come from a custom TabColorizer when one is
 * set, or else from the colour arrays, cycled by position. Setting either the colorizer or an
 * array replaces the one set before.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs of SlidingTabLayout: draws the selected tab's indicator, moving with the pager, and the dividers.
 */
class TabStrip extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final int indicatorHeight;
    private final int dividerWidth;
    private int selectedPosition;
    private float selectionOffset;
    private TabColorizer customTabColorizer;
    /**
     * One colour each by default, so every tab uses the same one.
     */
    private int[] indicatorColors = {0xFF33B5E5};
    private int[] dividerColors = {Color.argb(0x20, 0, 0, 0)};

    TabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw unless this is cleared.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // 3 dp for the bar and 1 dp for the divider: at density 2 that is 6 and 2 pixels.
        indicatorHeight = (int) (3 * density);
        dividerWidth = (int) density;
    }

    void setCustomTabColorizer(TabColorizer tabColorizer) {
        customTabColorizer = tabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // An array set after a colorizer drops it; the same holds for the divider array below.
        customTabColorizer = null;
        indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        dividerColors = colors;
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    private int indicatorColor(int position) {
        // The modulo cycles the array: with 2 colours, position 3 takes colours[1].
        return customTabColorizer != null ? customTabColorizer.getIndicatorColor(position) : indicatorColors[position % indicatorColors.length];
    }

    private int dividerColor(int position) {
        return customTabColorizer != null ? customTabColorizer.getDividerColor(position) : dividerColors[position % dividerColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int count = getChildCount();
        if (count > 0) {
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            // Between two pages the indicator slides and blends towards the next tab.
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Edges move linearly with the offset: left 0, next left 200 and offset 0.25 give
                // 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                // At offset 0.25 the colour is one quarter the next tab's and three quarters the
                // current one's.
                color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
        // Dividers stand after each tab but the last, over the middle half of the height.
        for (int i = 0; i < count - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(dividerColor(i));
            canvas.drawRect(child.getRight(), height / 4f, child.getRight() + dividerWidth, height * 3 / 4f, dividerPaint);
        }
    }

    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }
}
