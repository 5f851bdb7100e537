package com.bridatra.palabre.ui.views;

import android.support.v4.view.ViewPager;

/**
 * Follows the pager: moves the indicator with the scroll, keeps the current tab in view, and passes each call on to
 * the layout's own page listener.
 */
class TabPageChangeListener implements ViewPager.OnPageChangeListener {

    private final SlidingTabLayout layout;
    private int scrollState;

    TabPageChangeListener(SlidingTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int tabCount = layout.tabStrip.getChildCount();
        if (position >= 0 && position < tabCount) {
            layout.tabStrip.onViewPagerPageChanged(position, positionOffset);
            android.view.View tab = layout.tabStrip.getChildAt(position);
            layout.scrollToTab(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
        }
        if (layout.pageChangeListener != null) {
            layout.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While idle (a jump, not a drag) nothing scrolls, so the indicator moves here.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            layout.tabStrip.onViewPagerPageChanged(position, 0f);
            layout.scrollToTab(position, 0);
        }
        if (layout.pageChangeListener != null) {
            layout.pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (layout.pageChangeListener != null) {
            layout.pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
