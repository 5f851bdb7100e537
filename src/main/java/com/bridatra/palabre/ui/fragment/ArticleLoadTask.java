/*
 * Loads readability content when none is held yet, prepares its images, then posts a fade-out to
 * the UI thread. Any exception instead posts an error-recovery step.
 */
package com.bridatra.palabre.ui.fragment;

import android.support.v4.app.FragmentActivity;

class ArticleLoadTask implements Runnable {
    final ArticleFragment fragment;

    ArticleLoadTask(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            if (fragment.readabilityContent == null) {
                fragment.loadReadability();
            }
            fragment.prepareImages(fragment.readabilityContent);
            fragment.getActivity().runOnUiThread(new FadeOutTask(this));
        } catch (final Exception e) {
            // The fragment may have detached while loading, so recovery is posted only while an
            // activity is attached.
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new ErrorRecoveryTask(this));
            }
        }
    }
}
