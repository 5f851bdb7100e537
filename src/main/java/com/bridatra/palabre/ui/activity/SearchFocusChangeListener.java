package com.bridatra.palabre.ui.activity;

import android.support.v7.widget.SearchView;
import android.view.View;

/**
 * When the search field loses focus, the search action view is collapsed and its text is cleared.
 */
class SearchFocusChangeListener implements View.OnFocusChangeListener { final MainActivity mainActivity; final SearchView searchView; SearchFocusChangeListener(MainActivity mainActivity, SearchView searchView) { this.mainActivity=mainActivity; this.searchView = searchView; }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                mainActivity.searchMenuItem.collapseActionView();
                // Passing false clears the text without submitting it as a query.
                searchView.setQuery("", false);
            }
        }
    }
