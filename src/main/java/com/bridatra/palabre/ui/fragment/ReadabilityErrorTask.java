/*
 * Shows a long snackbar with the readability error message, anchored to the article image, only
 * while the fragment still has an activity.
 */
package com.bridatra.palabre.ui.fragment;

import android.support.design.widget.Snackbar;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.activity.ArticleActivity;

class ReadabilityErrorTask implements Runnable {
    final ArticleFragment fragment;

    ReadabilityErrorTask(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ArticleActivity activity = (ArticleActivity) fragment.getActivity();
        if (activity != null) {
            Snackbar.make(fragment.articleImage, R.string.readability_error, Snackbar.LENGTH_LONG).show();
        }
    }
}
