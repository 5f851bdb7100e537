/*
 * Long-click handler that opens the fragment's image viewer on the current article's imageUrl,
 * just as the plain click does.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class LinkLongClickListener implements View.OnLongClickListener {

    final ArticleFragment fragment;

    LinkLongClickListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        fragment.openImageViewer(fragment.article.imageUrl, "");
        // Returning true consumes the long press, so no ordinary click is also delivered.
        return true;
    }
}
