package com.bridatra.palabre.ui.activity;

import android.support.v7.widget.SearchView;

/**
 * Collapses the search action view on submit.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener { final MainActivity mainActivity; SearchQueryListener(MainActivity mainActivity) { this.mainActivity=mainActivity; }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // The menu item may not exist yet, hence the null check.
            if (mainActivity.searchMenuItem != null)
                mainActivity.searchMenuItem.collapseActionView();

            // Returning false lets SearchView carry out its default submit action.
            return false;
        }
    }
