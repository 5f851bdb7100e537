/*
 * Listener for the overlay fade that ArticleChromeClient starts; only the end callback acts, and
 * the other three are empty. When the fade ends, it hides the overlay and gives doubleTapView a
 * solid background chosen by the black theme preference.
 */
package com.bridatra.palabre.ui.fragment;

import android.animation.Animator;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;

class BackgroundRestoreListener implements Animator.AnimatorListener {
    final ArticleChromeClient chromeClient;

    BackgroundRestoreListener(ArticleChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAnimationEnd(Animator animation) {
        chromeClient.fragment.articleFragment.fadeOverlay.setVisibility(View.GONE);
        // The overlay is hidden even when the fragment is detached; the background needs the
        // activity as a Context for the preferences, so it is skipped then.
        if (chromeClient.fragment.articleFragment.getActivity() != null) {
            boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(chromeClient.fragment.articleFragment.getActivity()).getBoolean(PrefKeys.BLACK_THEME_KEY, false);
            // Black when the preference is true, the light grey resource otherwise, which includes
            // the case where the key is unset.
            if (darkTheme) {
                chromeClient.fragment.articleFragment.doubleTapView.setBackgroundDrawable(
                        new ColorDrawable(chromeClient.fragment.articleFragment.getResources().getColor(android.R.color.black)));
            } else {
                chromeClient.fragment.articleFragment.doubleTapView.setBackgroundDrawable(
                        new ColorDrawable(chromeClient.fragment.articleFragment.getResources().getColor(R.color.light_grey_background)));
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
