/*
 * Routes link taps inside the article WebView and starts follow-up work when a page finishes. Web
 * links go to an external app, the integrated browser or the default viewer, depending on the link
 * type and a preference. Other schemes go to a plain view intent. After loading, an image-reload
 * script is injected and related articles are set up once the fragment has an activity.
 */
package com.bridatra.palabre.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.util.BrowserLauncher;
import com.bridatra.palabre.util.UrlUtils;

class ArticleWebViewClient extends WebViewClient {

    final ArticleHost owner;

    ArticleWebViewClient(ArticleHost owner) {
        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
            if (UrlUtils.isSocialOrStoreLink(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                owner.activity.startActivity(i);
            } else {
                // The integrated browser is used unless the USE_INTEGRATED_BROWSER preference is
                // set to false; the default is true.
                if (PreferenceManager.getDefaultSharedPreferences(owner.activity).getBoolean("USE_INTEGRATED_BROWSER", true)) {
                    BrowserLauncher.openUrl(owner.fragment.getActivity(), url, null, null);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    owner.activity.startActivity(i);
                }
            }
        } else {
            // Non-web schemes, for example mailto, are handed to whichever app handles them. If
            // starting the activity fails, the error is only logged.
            try {
                Uri parsedUri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, parsedUri);
                owner.fragment.startActivity(i);
            } catch (Exception e) {
                Log.d(ArticleFragment.TAG, "Webview Error:" + e.getMessage());
            }
        }

        // Returning true stops the WebView from navigating by itself, so every tapped link is
        // handled above and the article page stays loaded.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        owner.fragment.injectScript(view, "js/images_reload.js");
        // Related-article setup needs an attached activity. Without one, needsInit records that
        // the setup is still pending.
        if (owner.fragment.getActivity() != null) {
            if (PalabreApplication.isFeedlyActive()) {
                owner.fragment.initRelatedArticles();
            } else {
                // Starts loader id 3 with the fragment as its callbacks.
                owner.fragment.getLoaderManager().initLoader(3, null, owner.fragment);
            }
        } else {
            owner.fragment.needsInit = true;
        }

        if (owner.fragment.fullScreen) {
            owner.fragment.webView.notifyLoadFinished();
        }
    }
}
