/*
 * Called when the web view reports that loading has finished. It hides the content spinner and
 * clears the web view's finish listener, so later loads no longer trigger it.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

import com.bridatra.palabre.ui.views.LoadingFinishedListener;

class WebLoadListener implements LoadingFinishedListener {
    final ArticleHost owner;

    WebLoadListener(ArticleHost owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished() {
        owner.fragment.contentProgress.setVisibility(View.GONE);
        owner.fragment.webView.setOnLoadFinishedListener(null);
    }
}
