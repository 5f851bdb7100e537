package com.bridatra.palabre.ui.animation;

import android.animation.IntEvaluator;
import android.view.View;

/**
 * Animates a view's top padding: each evaluated value is applied to the view as it goes.
 */
public class PaddingEvaluator extends IntEvaluator {

    private final View view;

    public PaddingEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        Integer padding = super.evaluate(fraction, startValue, endValue);
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
        return padding;
    }
}
