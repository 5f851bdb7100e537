/*
 * Finds which tab was tapped by comparing the view with each child of the strip, and shows the
 * pager page at that index; a view not in the strip does nothing.
 */
package com.bridatra.palabre.ui.views;

import android.view.View;

/**
 * A tap on a tab of SlidingTabLayout shows its page.
 */
class TabClickListener implements View.OnClickListener {

    private final SlidingTabLayout layout;

    TabClickListener(SlidingTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < layout.tabStrip.getChildCount(); i++) {
            if (v == layout.tabStrip.getChildAt(i)) {
                layout.viewPager.setCurrentItem(i);
                return;
            }
        }
    }
}
