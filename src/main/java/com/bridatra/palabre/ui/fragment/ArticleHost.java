package com.bridatra.palabre.ui.fragment;

import android.app.Activity;

/**
 * What the article page's web view client works with: the page and the activity it was made in.
 */
class ArticleHost {

    final ArticleFragment fragment;
    final Activity activity;

    ArticleHost(ArticleFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }
}
