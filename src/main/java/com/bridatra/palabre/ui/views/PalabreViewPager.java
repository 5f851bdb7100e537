/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch hooks return
 * false without passing the event to ViewPager.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PalabreViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves as a normal ViewPager until setPagingEnabled(false).
     */
    private boolean pagingEnabled = true;

    public PalabreViewPager(Context context) {
        super(context);
    }

    public PalabreViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so ViewPager sees no event at all while paging is disabled.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.pagingEnabled = isPagingEnabled;
    }
}
