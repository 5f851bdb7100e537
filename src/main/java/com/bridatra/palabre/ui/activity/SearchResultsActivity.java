/*
 * Shows results for ACTION_SEARCH intents that arrive at launch or through onNewIntent. The query
 * becomes the toolbar title and the "search" argument of a new ArticleListFragment placed in
 * main_content. The toolbar's own SearchView sends new searches back here, and a
 * SourceClickedEvent received while the activity is started closes it.
 */
package com.bridatra.palabre.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.bus.RefreshContentFragmentEvent;
import com.bridatra.palabre.core.bus.SourceClickedEvent;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows search results for an ACTION_SEARCH intent in an ArticleListFragment tagged with its class
 * name.
 */
public class SearchResultsActivity extends AppCompatActivity {

    /**
     * The fragment most recently created for the results; each new search replaces it.
     */
    private ArticleListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(ViewUtils.getThemeResId(this, "AppTheme"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // View.setElevation exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(ViewUtils.dpToPx(this, 5));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launch intent is handled here; later intents to a running instance arrive through
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        // Registering in onStart and unregistering in onStop limits SourceClickedEvent delivery to
        // the time the activity is started.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void handleIntent(Intent intent) {
        // An intent with any other action leaves the screen unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            // R.string.search takes the query as its format argument.
            getSupportActionBar().setTitle(getString(R.string.search, query));

            FragmentManager fm = getSupportFragmentManager();

            // The tag lookup only decides between add and replace; either way a new fragment is
            // built with the same arguments.
            fragment = (ArticleListFragment)fm.findFragmentByTag(ArticleListFragment.class.getName());

            FragmentTransaction ft = fm.beginTransaction();

            Bundle args = new Bundle();
            args.putString("search", query);

            if(fragment == null) {
                // make a new fragment
                fragment = ArticleListFragment.newInstance();
                fragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
                // Both branches complete the bundle before setArguments, so every results fragment
                // receives need_padding false.
                args.putBoolean("need_padding", false);
                fragment.setArguments(args);
                ft.add(R.id.main_content, fragment, ArticleListFragment.class.getName());
                ft.commit();
            } else {
                // recreate a fragment to show new search
                fragment = ArticleListFragment.newInstance();
                fragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
                args.putBoolean("need_padding", false);
                fragment.setArguments(args);
                EventBus.getDefault().post(new RefreshContentFragmentEvent());
                ft.replace(R.id.main_content, fragment, ArticleListFragment.class.getName());
                ft.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_result_activity, menu);

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // This activity's own searchable info makes submitted queries come back here as new
        // ACTION_SEARCH intents.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        searchView.setOnQueryTextFocusChangeListener(new SearchFocusChangeListener(searchMenuItem, searchView));

        searchView.setOnQueryTextListener(new SearchQueryListener(searchMenuItem));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On LGE devices, the menu key's down press is consumed here and onKeyUp opens the options
        // menu itself; other keys and other brands take the default path.
        if (( keyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND)))  {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (( keyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND))) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picking a source closes the results screen, but only while the activity is registered,
     * between onStart and onStop.
     */
    @Subscribe
    public void onEvent(SourceClickedEvent event) {
        finish();
    }
}
