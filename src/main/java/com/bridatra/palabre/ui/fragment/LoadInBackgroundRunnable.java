/*
 * Renders the article's stored text through the fragment, then posts HideViewsRunnable to the UI
 * thread. If the fragment has been detached, the views are left as they are.
 */
package com.bridatra.palabre.ui.fragment;

import android.support.v4.app.FragmentActivity;

class LoadInBackgroundRunnable implements Runnable {
    final ArticleFragment fragment;

    LoadInBackgroundRunnable(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.renderHtml(fragment.article.text);
        // Only run if fragment is attached to activity
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new HideViewsRunnable(this));
        }
    }
}
