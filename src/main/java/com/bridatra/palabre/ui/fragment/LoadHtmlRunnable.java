package com.bridatra.palabre.ui.fragment;

/**
 * Loads a page built by ArticleFragment.renderHtml into the article's web view, on the UI thread: the chrome client
 * fades the page in as it shows, and the spinner goes once the page has height.
 */
class LoadHtmlRunnable implements Runnable {

    final ArticleFragment articleFragment;
    private final String html;

    LoadHtmlRunnable(ArticleFragment articleFragment, String html) {
        this.articleFragment = articleFragment;
        this.html = html;
    }

    @Override
    public void run() {
        if (articleFragment.getActivity() == null) {
            return;
        }
        articleFragment.webView.setWebChromeClient(new ArticleChromeClient(this));
        articleFragment.webView.setOnLoadFinishedListener(new WebViewCleanupListener(this));
        articleFragment.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }
}
