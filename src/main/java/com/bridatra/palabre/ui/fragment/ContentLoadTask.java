/*
 * Renders the article's stored text as HTML. If the fragment still has an activity, it then posts
 * HideLoadingTask to the UI thread to clear the spinner and overlay.
 */
package com.bridatra.palabre.ui.fragment;

import android.support.v4.app.FragmentActivity;

class ContentLoadTask implements Runnable {
    final ArticleFragment fragment;

    ContentLoadTask(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.renderHtml(fragment.article.text);
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new HideLoadingTask(this));
        }
    }
}
