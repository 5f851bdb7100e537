package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs of {@link SlidingTabLayout}: draws the selected tab's indicator under it (sliding toward the next
 * tab while the pager scrolls) and a divider between tabs, in the colours the colorizer gives for each tab.
 */
class TabStrip extends LinearLayout {

    private final Paint paint = new Paint();
    private final int indicatorHeight;
    private final int dividerWidth;
    private TabColorizer customTabColorizer;
    private int[] indicatorColors = {Color.WHITE};
    private int[] dividerColors = {Color.TRANSPARENT};
    private int selectedPosition;
    private float selectionOffset;

    TabStrip(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        dividerWidth = (int) density;
    }

    void setCustomTabColorizer(TabColorizer tabColorizer) {
        customTabColorizer = tabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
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
        return customTabColorizer != null ? customTabColorizer.getIndicatorColor(position)
                : indicatorColors[position % indicatorColors.length];
    }

    private int dividerColor(int position) {
        return customTabColorizer != null ? customTabColorizer.getDividerColor(position)
                : dividerColors[position % dividerColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int count = getChildCount();
        if (count > 0 && selectedPosition < count) {
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
                color = blend(indicatorColor(selectedPosition + 1), color, selectionOffset);
            }
            paint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        }
        for (int i = 0; i < count - 1; i++) {
            View tab = getChildAt(i);
            paint.setColor(dividerColor(i));
            canvas.drawRect(tab.getRight(), height / 4f, tab.getRight() + dividerWidth, height * 3 / 4f, paint);
        }
    }

    /** color1 weighted by ratio, color2 by the rest. */
    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }
}
