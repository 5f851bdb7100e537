/*
 * On click, opens the URL captured at construction through the fragment's openLink, passing an
 * empty string as the second argument.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class TextLinkClickListener implements View.OnClickListener {
    final ArticleFragment fragment;
    final String url;

    TextLinkClickListener(ArticleFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        fragment.openLink(url, "");
    }
}
