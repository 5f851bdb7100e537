/*
 * Shows the reading history in an ArticleListFragment hosted in the search-result layout. Both
 * onCreate and the clear-history menu action build a new fragment the same way. Each one gets the
 * "history" flag set, padding turned off and the no_result strings as source arguments. The
 * fragment is placed into main_content, tagged with its class name. When clearing,
 * HistoryStore.clearHistory runs before that replacement, so the new fragment is created only
 * after the store is emptied.
 */
package com.bridatra.palabre.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.bridatra.palabre.R;
import com.bridatra.palabre.data.HistoryStore;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.util.ViewUtils;

public class HistoryActivity extends ThemedActivity {

    private static final String TAG = "HistoryActivity";

    private Toolbar toolbar;
    private ArticleListFragment searchResultFragment;

    @Override
    protected TabLayout getTabLayout() {
        return null;
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return null;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    protected ViewPager getViewPager() {
        return null;
    }

    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME;
    }

    @Override
    protected FloatingActionButton getFab() {
        return null;
    }

    /**
     * Runs on every creation, including recreation, and each time replaces whatever fragment is in
     * main_content with a new one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(ViewUtils.dpToPx(this, 5));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // History fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        searchResultFragment = (ArticleListFragment) fragmentManager.findFragmentByTag(ArticleListFragment.class.getName());

        Bundle bundle = new Bundle();
        // These arguments ask the fragment to list history and to skip its padding; both are put
        // into the bundle before setArguments hands it over.
        bundle.putBoolean("history", true);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        searchResultFragment = ArticleListFragment.newInstance();
        searchResultFragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
        bundle.putBoolean("need_padding", false);
        searchResultFragment.setArguments(bundle);

        // The tag is the fragment's class name, the same tag looked up again when the history is
        // cleared.
        fragmentTransaction.replace(R.id.main_content, searchResultFragment, ArticleListFragment.class.getName());
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         if (item.getItemId() == android.R.id.home) {
             finish();
        }
        else if (item.getItemId() == R.id.action_clear_history) {
            HistoryStore.getInstance(this).clearHistory();

            FragmentManager fragmentManager = getSupportFragmentManager();
            searchResultFragment = (ArticleListFragment) fragmentManager.findFragmentByTag(ArticleListFragment.class.getName());

            Bundle bundle = new Bundle();
            bundle.putBoolean("history", true);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            searchResultFragment = ArticleListFragment.newInstance();
            searchResultFragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
            bundle.putBoolean("need_padding", false);
            searchResultFragment.setArguments(bundle);

            fragmentTransaction.replace(R.id.main_content, searchResultFragment, ArticleListFragment.class.getName());
            fragmentTransaction.commit();
        }

        // Every selection, handled here or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
