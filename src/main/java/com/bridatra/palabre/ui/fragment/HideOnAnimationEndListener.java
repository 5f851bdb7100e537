/*
 * Ends FadeOutRunnable's fade by setting the overlay to GONE once the animation finishes. That
 * takes the transparent view out of layout and touch handling. It reaches the fragment through two
 * parent links.
 */
package com.bridatra.palabre.ui.fragment;

import android.animation.Animator;
import android.view.View;

class HideOnAnimationEndListener implements Animator.AnimatorListener {
    final FadeOutRunnable parent;

    HideOnAnimationEndListener(FadeOutRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        parent.parent.fragment.fadeOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
