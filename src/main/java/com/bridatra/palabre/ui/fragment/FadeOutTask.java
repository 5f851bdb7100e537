/*
 * Posted to the UI thread after ArticleLoadTask succeeds. It fades the overlay to transparent over
 * 300 ms with no start delay.
 */
package com.bridatra.palabre.ui.fragment;

class FadeOutTask implements Runnable {
    final ArticleLoadTask task;

    FadeOutTask(ArticleLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.fadeOverlay.animate().setDuration(300).alpha(0).setListener(new HideOnAnimationEndListener(this));
    }
}
