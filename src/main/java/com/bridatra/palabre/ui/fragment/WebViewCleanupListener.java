/*
 * Runs when the web view reports that a load has finished: it hides the progress indicator and
 * unregisters itself, so later loads do not call it again.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

import com.bridatra.palabre.ui.views.LoadingListenerWebView;

class WebViewCleanupListener implements LoadingListenerWebView.OnLoadFinishedListener {
    final LoadHtmlRunnable fragment;

    WebViewCleanupListener(LoadHtmlRunnable fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadFinished() {
        fragment.articleFragment.contentProgress.setVisibility(View.GONE);
        //Remove the reference to the listener
        fragment.articleFragment.webView.setOnLoadFinishedListener(null);
    }
}
