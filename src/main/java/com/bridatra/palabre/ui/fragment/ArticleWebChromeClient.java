/*
 * Handles full-screen custom views and load progress for the article WebView, reaching the
 * fragment through the host. A shown FrameLayout custom view is laid over the double-tap view and
 * recorded as the placeholder, and paging is locked. onHideCustomView removes that view and
 * unlocks paging. The first progress report above 30 hides the spinner, fades the overlay and
 * starts inline image loading.
 */
package com.bridatra.palabre.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.ui.activity.ArticleActivity;

class ArticleWebChromeClient extends WebChromeClient {

    final ArticleHost owner;

    ArticleWebChromeClient(ArticleHost owner) {
        this.owner = owner;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

        // Only FrameLayout custom views are attached. For any other view no placeholder is
        // recorded, so onHideCustomView skips the removal.
        if (view instanceof FrameLayout) {
            view.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            owner.fragment.doubleTapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            view.bringToFront();
            // Kept so that onHideCustomView can remove exactly this view later.
            owner.fragment.placeholderView = view;

            ((ArticleActivity) owner.fragment.getActivity()).setPagingLocked(true);
            // Unless the full-screen preference is on, immersive mode is turned off while the
            // custom view shows. onHideCustomView mirrors this by showing the system UI again.
            if (!owner.fragment.preferences.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
                ((ArticleActivity) owner.fragment.getActivity()).setImmersive(false);
            }
        }
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // Null when no FrameLayout view was shown. Clearing it afterwards keeps a repeated hide
        // call from removing the view twice.
        if (owner.fragment.placeholderView != null) {
            owner.fragment.doubleTapView.removeView(owner.fragment.placeholderView);
            owner.fragment.placeholderView = null;
        }

        // The activity may be gone by now, so paging and system UI are only restored while
        // it is attached.
        ArticleActivity currentActivity = (ArticleActivity) owner.fragment.getActivity();

        if (currentActivity != null) {
            currentActivity.setPagingLocked(false);
            if (!owner.fragment.preferences.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
                currentActivity.showSystemUi();
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // fadeStarted makes this run once, at the first progress step above 30. Content is revealed
        // before the page has fully loaded.
        if (!owner.fragment.fadeStarted && newProgress > 30) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            owner.fragment.contentProgress.setVisibility(View.GONE);
            // The overlay waits 300 ms and then fades for 300 ms, so it is gone about 600 ms after
            // this call. FadeOutAnimatorListener hides it when the fade ends.
            owner.fragment.fadeOverlay.animate().setDuration(300).setStartDelay(300).alpha(0).setListener(new FadeOutAnimatorListener(this));
            owner.fragment.loadInlineImages();
            owner.fragment.fadeStarted = true;
        }
    }
}
