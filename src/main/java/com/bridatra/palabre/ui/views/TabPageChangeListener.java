/*
 * Listens to SlidingTabLayout's pager: while the pager scrolls it moves the strip's indicator and
 * the tab row, and when a page is selected without a drag it moves both at once. Each callback is
 * then passed on to the layout's pageChangeListener when one is set.
 */
package com.bridatra.palabre.ui.views;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Moves SlidingTabLayout's indicator and scroll with the pager, then hands the change on to the layout's listener.
 */
class TabPageChangeListener implements ViewPager.OnPageChangeListener {

    private final SlidingTabLayout layout;
    private int scrollState;

    TabPageChangeListener(SlidingTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int count = layout.tabStrip.getChildCount();
        // Positions with no tab are skipped, as with a pager that has more pages than the strip
        // has tabs.
        if (count == 0 || position < 0 || position >= count)
            return;
        layout.tabStrip.onViewPagerPageChanged(position, positionOffset);
        View selected = layout.tabStrip.getChildAt(position);
        // The extra scroll is the fraction of the selected tab's width: offset 0.5 on a 200-pixel
        // tab gives 100.
        layout.scrollToTab(position, selected != null ? (int) (positionOffset * selected.getWidth()) : 0);
        if (layout.pageChangeListener != null)
            layout.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Remembered so onPageSelected can tell whether a drag or settle is under way.
        scrollState = state;
        if (layout.pageChangeListener != null)
            layout.pageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageSelected(int position) {
        // A selection made without a drag (a tab click, say) moves the indicator at once.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            layout.tabStrip.onViewPagerPageChanged(position, 0f);
            layout.scrollToTab(position, 0);
        }
        if (layout.pageChangeListener != null)
            layout.pageChangeListener.onPageSelected(position);
    }
}
