package com.bridatra.palabre.ui.fragment;

import android.preference.PreferenceManager;

import com.bridatra.palabre.core.PreferenceKeys;
import com.bridatra.palabre.ui.activity.ArticleActivity;
import com.bridatra.palabre.ui.views.ArticleActionListener;

class PreferredActionListener implements ArticleActionListener {

    final ArticleFragment fragment;

    PreferredActionListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActionSelected() {
        // The preference is stored as a string and defaults to "1", which closes the article. A
        // non-numeric value makes Integer.valueOf throw, and unknown numbers do nothing. Cases 1
        // and 3 require the activity to be an ArticleActivity.
        switch (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString(PreferenceKeys
                .PREFERRED_ACTION, "1"))) {
            case 1:
                // Close the article
                ((ArticleActivity) fragment.getActivity()).closeArticle();
                break;
            case 2:
                // Toggle the readability
                fragment.toggleReadability();
                break;
            case 3:
                // Return to last screen
                ((ArticleActivity) fragment.getActivity()).navigateUp();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionCancelled() {

    }
}
