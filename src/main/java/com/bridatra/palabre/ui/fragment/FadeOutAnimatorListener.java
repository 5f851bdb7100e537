/*
 * Acts only when the overlay fade started by ArticleWebChromeClient ends. It hides the overlay and
 * sets the double-tap view's background to black or light grey, following the black-theme
 * preference. The start, cancel and repeat callbacks do nothing.
 */
package com.bridatra.palabre.ui.fragment;

import android.animation.Animator;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;

class FadeOutAnimatorListener implements Animator.AnimatorListener {
    final ArticleWebChromeClient owner;

    FadeOutAnimatorListener(ArticleWebChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.owner.fragment.fadeOverlay.setVisibility(View.GONE);
        // The overlay is hidden even after the fragment detaches. Reading preferences and
        // resources needs an attached activity, so the background is set only while one exists.
        if (owner.owner.fragment.getActivity() != null) {
            if (PreferenceManager.getDefaultSharedPreferences(owner.owner.fragment.getActivity()).getBoolean(PrefKeys.BLACK_THEME_KEY, false)) {
                owner.owner.fragment.doubleTapView.setBackgroundDrawable(new ColorDrawable(owner.owner.fragment.getResources().getColor(android.R.color.black)));
            } else {
                owner.owner.fragment.doubleTapView.setBackgroundDrawable(new ColorDrawable(owner.owner.fragment.getResources().getColor(R.color.light_grey_background)));
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
