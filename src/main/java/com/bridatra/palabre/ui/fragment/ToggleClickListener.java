/*
 * Click handler that calls the fragment's shareArticle with false; the clicked view is not used.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {

    final ArticleFragment fragment;

    ToggleClickListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.shareArticle(false);
    }
}
