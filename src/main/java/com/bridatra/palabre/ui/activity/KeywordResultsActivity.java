/*
 * Shows article search results for one saved keyword, chosen from a spinner placed in the toolbar.
 * onCreate starts loader 1, and onLoadFinished passes its cursor to populateKeywords, which fills
 * the spinner once and selects the keyword whose id came in the keyword_id extra. Each spinner
 * selection runs showSearchResults, which puts a new ArticleListFragment searching that keyword
 * into main_content. The options menu opens KeywordsActivity or marks the shown list as read, and
 * a SettingsChangedEvent received between onStart and onStop closes the screen.
 */
package com.bridatra.palabre.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.SettingsChangedEvent;
import com.bridatra.palabre.core.event.SyncFinishedEvent;
import com.bridatra.palabre.data.WidgetItem;
import com.bridatra.palabre.loader.WidgetCursorLoader;
import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.ui.adapter.KeywordSpinnerAdapter;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class KeywordResultsActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks {
    private String TAG = KeywordResultsActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * The list now shown in main_content; null until the first keyword is selected, which is why
     * markAllRead checks it.
     */
    private ArticleListFragment fragment;
    private SharedPreferences prefs;
    private Spinner spinner;
    /**
     * Id read from the keyword_id extra; stays 0 when the activity is started without extras.
     */
    private int keywordId;
    /**
     * Set by the first KeywordCursor handled in populateKeywords, so later loader results neither
     * rebuild the spinner nor reset the selection.
     */
    private boolean loaded;

    /**
     * Sets the toolbar title to the search string formatted with keyword, then shows a fresh
     * ArticleListFragment whose arguments carry the keyword under "search" and need_padding set to
     * false.
     */
    private void showSearchResults(String keyword) {
        try {
            getSupportActionBar().setTitle(getString(R.string.search, keyword));
            FragmentManager fm = getSupportFragmentManager();
            // The class name is used as the tag both when adding and when replacing, so this finds
            // the list shown for the previous keyword, if any.
            fragment = (ArticleListFragment) fm.findFragmentByTag(ArticleListFragment.class.getName());

            FragmentTransaction transaction;
            transaction = fm.beginTransaction();

            Bundle args = new Bundle();
            args.putString("search", keyword);
            // On the first selection main_content holds no list yet, so the fragment is added.
            if (fragment == null) {
                fragment = ArticleListFragment.newInstance();
                fragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
                args.putBoolean("need_padding", false);
                fragment.setArguments(args);

                transaction.add(R.id.main_content, fragment, ArticleListFragment.class.getName());
                transaction.commit();
            }
            else {
                // Later selections build a new instance rather than reusing the found one, post a
                // SyncFinishedEvent on the default bus before the swap, and then replace the old
                // list.
                fragment = ArticleListFragment.newInstance();
                fragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
                args.putBoolean("need_padding", false);
                fragment.setArguments(args);
                EventBus.getDefault().post(new SyncFinishedEvent());

                transaction.replace(R.id.main_content, fragment, ArticleListFragment.class.getName());
                transaction.commit();
            }

        }
        catch (IllegalStateException e) {
            // commit() can throw once the activity state has been saved
        }
    }

    /**
     * Does nothing before a keyword has been selected, because no list exists yet.
     */
    private void markAllRead() {
        if (fragment != null) {
            fragment.markAllAsRead();
        }
    }

    /**
     * This screen gives ThemedActivity no tab layout, drawer, progress bar, view pager or floating
     * button; each of these getters returns null.
     */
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
    protected android.support.v4.view.ViewPager getViewPager() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);


        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(ViewUtils.dpToPx(this, 5));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loader id 1 with no args. populateKeywords, reached through onLoadFinished, reads
        // spinner and keywordId, and both are set further down in this method.
        getSupportLoaderManager().initLoader(1, null, this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View containerView = inflater.inflate(R.layout.toolbar_spinner, toolbar, false);
        // The spinner layout fills the toolbar's full width and height; spinner is then looked up
        // by id from the activity.
        ActionBar.LayoutParams p = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        toolbar.addView(containerView, p);

        spinner = (Spinner) findViewById(R.id.toolbar_spinner);
        if (getIntent().getExtras() != null) {
            keywordId = getIntent().getExtras().getInt("keyword_id");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new WidgetCursorLoader(this, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.keywords_result, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any settings change closes the screen, but only while the activity is registered on the bus.
     */
    @Subscribe
    public void onEvent(SettingsChangedEvent event) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On LG devices the menu key's down event is consumed, so the platform does nothing with
        // it and onKeyUp does the work.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true; // on LG devices the menu key opens the options menu here
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateKeywords(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void populateKeywords(Loader<Cursor> loader, Cursor data) {
        // Runs only once and only for a KeywordCursor; any other cursor is ignored and leaves
        // loaded false.
        if (!loaded && data instanceof KeywordCursor) {
            loaded = true;
            List<WidgetItem> items = new ArrayList<>();
            WidgetItem item;
            int selected = 0;
            while (data.moveToNext()) {
                item = new WidgetItem(((KeywordCursor) data).getId(),
                        ((KeywordCursor) data).getKeyword(),
                        ((KeywordCursor) data).getEnabled(),
                        ((KeywordCursor) data).getType());
                items.add(item);
                // Finds the row matching keywordId: with keywordId 7 and rows with ids 3, 7 and 9,
                // selected becomes 1. With no match it stays 0 and the first keyword is shown.
                if (item.getId() == keywordId) {
                    selected = items.indexOf(item);
                }
            }
            final KeywordSpinnerAdapter adapter = new KeywordSpinnerAdapter(this, items);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    WidgetItem item = (WidgetItem) adapter.getItem(i);
                    // Each selection, including the one set below, runs a new search on the item's
                    // label.
                    showSearchResults(item.getLabel());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // The listener is attached before this call, so the first selection also reaches
            // showSearchResults.
            spinner.setSelection(selected);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to super, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.keywords) {
            startActivity(new Intent(this, KeywordsActivity.class));
        }
        else if (item.getItemId() == R.id.action_all_read) {
            // The checkbox's state is stored when the dialog is answered Yes. Once the preference
            // is true, mark-all runs without asking.
            if (!prefs.getBoolean("MARK_AS_READ_REMEMBER", false)) {
                View checkboxLayout = View.inflate(this, R.layout.dialog_checkbox, null);
                final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
                checkBox.setText(getString(R.string.remember));
                new AlertDialog.Builder(this, ThemeColors.isDarkTheme(this) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                        .setIcon(ThemeColors.isDarkTheme(this) ? R.drawable.ic_report_dark : R.drawable.ic_report)
                        .setTitle(R.string.mark_all_as_read)
                        .setMessage(R.string.mark_all_as_read_confirmation)
                        .setView(checkboxLayout)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The checkbox state is saved whichever way it is set, so
                                // answering Yes with it unticked keeps the dialog coming back.
                                prefs.edit().putBoolean("MARK_AS_READ_REMEMBER", checkBox.isChecked()).apply();
                                markAllRead();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
            else {
                markAllRead();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Register runs before super.onStart and unregister before super.onStop; events posted
        // while the activity is stopped are not delivered here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public android.support.v7.widget.Toolbar getToolbar() {
        return toolbar;
    }
}
