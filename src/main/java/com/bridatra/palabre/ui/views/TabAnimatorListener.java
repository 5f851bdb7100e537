package com.bridatra.palabre.ui.views;

import android.animation.ValueAnimator;

/**
 * Moves the tab strip by the animated value; the strip's measured height shrinks by as much (see onMeasure).
 */
class TabAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    private final SlidingTabLayout layout;

    TabAnimatorListener(SlidingTabLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        layout.setTranslationY((Float) animation.getAnimatedValue());
        layout.requestLayout();
    }
}
