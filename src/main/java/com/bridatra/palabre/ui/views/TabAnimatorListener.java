package com.bridatra.palabre.ui.views;

import android.animation.ValueAnimator;

/**
 * Moves SlidingTabLayout up or down with an animation's value; its height follows the translation.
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
