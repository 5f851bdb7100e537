/*
 * Runs the double-tap action chosen in preferences and ignores single taps. The choice is stored
 * as a numeric string that defaults to "1", and actions 1 and 3 need the host activity to be an
 * ArticleActivity.
 */
package com.bridatra.palabre.ui.fragment;

import android.preference.PreferenceManager;

import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.ui.activity.ArticleActivity;
import com.bridatra.palabre.ui.views.TapListener;

class PreferredActionListener implements TapListener {

    final ArticleFragment fragment;

    PreferredActionListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDoubleTap() {
        // Values other than 1, 2 and 3 fall to the default case and do nothing.
        switch (Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString(PrefKeys
                .DOUBLE_TAP_ACTION_KEY, "1"))) {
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
    public void onSingleTap() {

    }
}
