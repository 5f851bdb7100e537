/*
 * When a related article's view is clicked, logs an analytics event and then opens that article in
 * a new ArticleActivity.
 */
package com.bridatra.palabre.ui.fragment;

import android.content.Intent;
import android.view.View;

import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.ui.activity.ArticleActivity;

class RelatedArticleClickListener implements View.OnClickListener {
    final ArticleFragment fragment;
    /**
     * Id of the related article that this listener opens. It is fixed when the listener is
     * constructed.
     */
    final long articleId;

    RelatedArticleClickListener(ArticleFragment fragment, long articleId) {
        this.fragment = fragment;
        this.articleId = articleId;
    }

    @Override
    public void onClick(View view) {
        AnalyticsTracker.trackEvent(fragment.getActivity(), "Articles", "Related Article", "");

        Intent detailIntent = new Intent(fragment.getActivity(), ArticleActivity.class);
        // Passes the current screen orientation, turns off the stored transition bitmap, asks for
        // a single article and gives the related article's id.
        detailIntent.putExtra("com.bridatra.palabre.transition.orientation", fragment.getResources().getConfiguration().orientation)
                .putExtra("com.bridatra.palabre.transition.useStoredBitmap", false)
                .putExtra("com.bridatra.palabre.transition.displaySingleArticle", true)
                .putExtra("com.bridatra.palabre.transition.id", articleId);
        fragment.startActivity(detailIntent);
    }
}
