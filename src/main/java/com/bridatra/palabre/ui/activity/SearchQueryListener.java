/*
 * On submit, collapses the search menu item if there is one. Both callbacks return false, so the
 * SearchView still runs its default handling, such as sending the search.
 */
package com.bridatra.palabre.ui.activity;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;

class SearchQueryListener implements SearchView.OnQueryTextListener { final MenuItem searchMenuItem; SearchQueryListener(MenuItem searchMenuItem) { this.searchMenuItem=searchMenuItem; }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            if (searchMenuItem != null)
                searchMenuItem.collapseActionView();

            return false;
        }
    }
