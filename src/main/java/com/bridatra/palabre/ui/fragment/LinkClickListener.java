/*
 * Click handler that opens the fragment's image viewer on the current article's imageUrl; it does
 * not use the clicked view.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class LinkClickListener implements View.OnClickListener {

    final ArticleFragment fragment;

    LinkClickListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The header image, with no alt text.
        fragment.openImageViewer(fragment.article.imageUrl, "");
    }
}
