package com.bridatra.palabre.ui.views;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * While the user drags the pager (between beginDrag and reset), the pages shrink a little as they leave the
 * centre; paging done by code keeps them at full size. reset gives every page it touched its size back.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    private final Set<View> transformed = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private boolean dragging;

    public void beginDrag() {
        dragging = true;
    }

    public void reset() {
        dragging = false;
        for (View page : transformed) {
            page.setScaleX(1);
            page.setScaleY(1);
        }
        transformed.clear();
    }

    @Override
    public void transformPage(View page, float position) {
        if (!dragging) {
            return;
        }
        transformed.add(page);
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
