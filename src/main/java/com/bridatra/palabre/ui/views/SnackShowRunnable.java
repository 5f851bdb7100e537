/*
 * Runs when a snack's display time is over: it starts the fade-out and clears the shared showing
 * flag, then leaves cleanup to SnackAnimationListener.
 */
package com.bridatra.palabre.ui.views;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bridatra.palabre.R;

class SnackShowRunnable implements Runnable {
    final WarningSnack snack;
    final ViewGroup container;

    SnackShowRunnable(WarningSnack warningSnack, ViewGroup popupView) {
        this.snack = warningSnack;
        this.container = popupView;
    }

    @Override
    public void run() {
        Animation fadeOut = AnimationUtils.loadAnimation(this.snack.activity, R.anim.fade_out);
        this.container.startAnimation(fadeOut);
        // The flag is cleared when the fade starts, so the next snack's show() displays it instead
        // of re-queueing it.
        WarningSnack.isShowing = false;
        fadeOut.setAnimationListener(new SnackAnimationListener(this));
    }
}
