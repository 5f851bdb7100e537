/*
 * Posted to the UI thread after LoadPageRunnable renders: fades the fragment's overlay to
 * transparent over 300 ms, and HideOnAnimationEndListener then hides it.
 */
package com.bridatra.palabre.ui.fragment;

class FadeOutRunnable implements Runnable {
    final LoadPageRunnable parent;

    FadeOutRunnable(LoadPageRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.fragment.fadeOverlay.animate()
                .setDuration(300L)
                .alpha(0)
                .setListener(new HideOnAnimationEndListener(this));
    }
}
