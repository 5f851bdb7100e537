package com.bridatra.palabre.ui.fragment;

import android.view.View;

class LinkClickListener implements View.OnClickListener {

    final ArticleFragment fragment;

    LinkClickListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // This passes the article link, not an image URL, with an empty second argument.
        fragment.openImageViewer(fragment.article.link, "");
    }
}
