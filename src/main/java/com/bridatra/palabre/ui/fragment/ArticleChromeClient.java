/*
 * Chrome client for the article web view, reaching the fragment through LoadHtmlRunnable.
 * onShowCustomView lays the page's full-screen view over doubleTapView, hides the toolbar and
 * locks paging, and onHideCustomView undoes these steps. The two share placeholderView: the first
 * sets it and the second removes and clears it. onProgressChanged starts the overlay fade once per
 * fragment, guarded by the fadeStarted flag.
 */
package com.bridatra.palabre.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.ui.activity.ArticleActivity;

class ArticleChromeClient extends WebChromeClient {
    final LoadHtmlRunnable fragment;

    ArticleChromeClient(LoadHtmlRunnable fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        view.setBackgroundDrawable(new ColorDrawable(0xFF000000));
        // System UI is hidden only when the full-screen preference is off; with it on, the toolbar
        // and paging still change.
        if (!fragment.articleFragment.preferences.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
            ((ArticleActivity)fragment.articleFragment.getActivity()).hideSystemUi();
            view.requestFocus();
        }
        fragment.articleFragment.toolbar.setVisibility(View.GONE);
        fragment.articleFragment.doubleTapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        view.bringToFront();
        // Kept so onHideCustomView can remove this view; a hide with no earlier show finds null
        // and removes nothing.
        fragment.articleFragment.placeholderView = view;
        ((ArticleActivity)fragment.articleFragment.getActivity()).setPagingLocked(true);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (fragment.articleFragment.placeholderView != null) {
            fragment.articleFragment.doubleTapView.removeView(fragment.articleFragment.placeholderView);
            fragment.articleFragment.placeholderView = null;
        }
        ArticleActivity activity = (ArticleActivity) fragment.articleFragment.getActivity();
        // A detached fragment gives a null activity, so paging and system UI are left alone,
        // though the toolbar is still shown below.
        if (activity != null) {
            activity.setPagingLocked(false);
            if (!fragment.articleFragment.preferences.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
                ((ArticleActivity) fragment.articleFragment.getActivity()).showSystemUi();
                fragment.articleFragment.webView.requestFocus();
            }
        }
        fragment.articleFragment.toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The fade starts at the first report above 30 and never again: reports of 20, 45 and 100
        // start it at 45, and fadeStarted, set below, blocks 100.
        if (!fragment.articleFragment.fadeStarted && newProgress > 30) {
            fragment.articleFragment.contentProgress.setVisibility(View.GONE);
            // The overlay waits 300 ms and then fades over 300 ms; when the fade ends,
            // BackgroundRestoreListener hides it and sets the background.
            fragment.articleFragment.fadeOverlay.animate()
                    .setDuration(300L)
                    .setStartDelay(300L)
                    .alpha(0)
                    .setListener(new BackgroundRestoreListener(this));
            fragment.articleFragment.loadInlineImages();
            fragment.articleFragment.fadeStarted = true;
        }
    }
}
