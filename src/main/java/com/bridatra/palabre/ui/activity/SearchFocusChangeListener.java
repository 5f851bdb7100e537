/*
 * When the search view loses focus, collapses the search menu item and clears the typed query;
 * passing false to setQuery clears it without submitting a search.
 */
package com.bridatra.palabre.ui.activity;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

class SearchFocusChangeListener implements View.OnFocusChangeListener { final MenuItem searchMenuItem; final SearchView searchView; SearchFocusChangeListener(MenuItem searchMenuItem, SearchView searchView) { this.searchMenuItem=searchMenuItem; this.searchView = searchView; }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                searchMenuItem.collapseActionView();
                searchView.setQuery("", false);
            }
        }
    }
