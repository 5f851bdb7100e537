/*
 * Handles the end of a snack's fade-out animation: it removes the snack's views, drops the snack
 * from the shared queue and starts the next queued one.
 */
package com.bridatra.palabre.ui.views;

import android.view.animation.Animation;

class SnackAnimationListener implements Animation.AnimationListener {
    final SnackShowRunnable dismissTask;

    SnackAnimationListener(SnackShowRunnable dismissTask) {
        this.dismissTask = dismissTask;
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        this.dismissTask.container.removeAllViews();
        // The snack being dismissed sits at index 0 if it came from the queue, so removing it
        // first makes get(0) the next one. For example, with [A, B] this leaves [B] and shows B.
        if (WarningSnack.pendingSnacks.contains(this.dismissTask.snack)) {
            WarningSnack.pendingSnacks.remove(this.dismissTask.snack);
        }
        if (WarningSnack.pendingSnacks.size() > 0)
            WarningSnack.pendingSnacks.get(0).show();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
