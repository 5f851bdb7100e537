/*
 * Posted by ContentLoadTask once the HTML is rendered. It hides the progress spinner and the fade
 * overlay at once, with no animation.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class HideLoadingTask implements Runnable {

    final ContentLoadTask task;

    HideLoadingTask(ContentLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.contentProgress.setVisibility(View.GONE);
        task.fragment.fadeOverlay.setVisibility(View.GONE);
    }
}
