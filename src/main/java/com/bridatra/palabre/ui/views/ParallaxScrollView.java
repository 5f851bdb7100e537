/*
 * A ScrollView that drives a ParallaxHelper. Each constructor creates the helper, and every scroll
 * change is forwarded to it. The helper moves the views registered through applyParallax.
 * Overscroll reports go to an optional listener.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import parallax.scroll.helper.core.ParallaxHelper;
import parallax.scroll.helper.core.ParallaxScrollListener;

public class ParallaxScrollView extends ScrollView {

    ParallaxHelper parallaxHelper;

    public ParallaxScrollView(Context context) {
        super(context);
        setupParallax();
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupParallax();
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupParallax();
    }

    private void setupParallax() {
        // Created in every constructor, so the helper exists before onScrollChanged or the setters
        // use it.
        parallaxHelper = ParallaxHelper.create(this);
    }

    public void applyParallax(View image, float factor) {
        // The view and factor go to the helper unchanged; the factor's effect is decided there.
        parallaxHelper.addParallaxView(image, factor);
    }

    OverScrollListener overScrollListener;
    public interface OverScrollListener {
        void onOverScrolled2(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (overScrollListener != null) {
            // Runs after the base class has applied the overscroll, with the same values.
            overScrollListener.onOverScrolled2(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Forwarded after the base class has updated the scroll position.
        parallaxHelper.onScrollChanged(this, l, t, oldl, oldt);
    }

    public void setOnOverScrolledListener(OverScrollListener listener) {
        this.overScrollListener = listener;
    }

    public void setOnScrollChangedListener(ParallaxScrollListener listener) {
        // The listener is held by the helper, not by this view.
        parallaxHelper.setScrollListener(listener);
    }
}
