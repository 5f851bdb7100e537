/*
 * A Runnable that notifies the web view's current load listener, if one is set, when it runs.
 */
package com.bridatra.palabre.ui.views;

class LoadingFinishedRunnable implements Runnable {
    final LoadingListenerWebView webView;

    LoadingFinishedRunnable(LoadingListenerWebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        // The listener is read when the runnable executes, not when it is created.
        if (this.webView.listener != null)
            this.webView.listener.onLoadFinished();
    }
}
