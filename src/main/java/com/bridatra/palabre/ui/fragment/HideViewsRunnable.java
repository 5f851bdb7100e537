/*
 * Posted by LoadInBackgroundRunnable after rendering: hides the progress indicator and the overlay
 * at once, with no fade.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class HideViewsRunnable implements Runnable {
    final LoadInBackgroundRunnable parent;

    HideViewsRunnable(LoadInBackgroundRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.fragment.contentProgress.setVisibility(View.GONE);
        parent.fragment.fadeOverlay.setVisibility(View.GONE);
    }
}
