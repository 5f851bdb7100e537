/*
 * Runs the phone's main screen: onCreate either hands a first-run user to WelcomeActivity and
 * stops, or builds the toolbar, read-mode spinner, pager, tabs, drawer and billing, starts loader
 * 0 and passes the launching Intent to handleIntent. Each loaded CategoryFilter is posted sticky
 * on the EventBus and turned into pages by showPages, which reads the selection fields that the
 * drawer callback writes. Read-mode, account and registration events restart that same loader, so
 * every rebuild goes through onLoadFinished. The bus is registered only between onStart and
 * onStop, and a successful premium result runs billing setup again.
 */
package com.bridatra.palabre.ui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.bus.ExtensionChangedEvent;
import com.bridatra.palabre.core.bus.OnNewFeedlyAccountEvent;
import com.bridatra.palabre.core.bus.ReadModeChangedEvent;
import com.bridatra.palabre.core.event.PremiumEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.event.RepositoryHolder;
import com.bridatra.palabre.core.feedly.FeedlySignIn;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.CategoryFilter;
import com.bridatra.palabre.loader.PreferenceDataLoader;
import com.bridatra.palabre.ui.adapter.FeedPagerAdapter;
import com.bridatra.palabre.ui.adapter.ToolbarSpinnerAdapter;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.ui.fragment.NavigationDrawerFragment;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ShareIntents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The phone's main screen: the drawer of categories and sources, one page of articles per
 * category (or per source of the chosen category), the read mode in the toolbar, search, refresh
 * and mark all read. Also opens the screens of the palabre:// links that notifications, widgets
 * and shortcuts send here.
 */
public class MainActivity extends ThemedActivity implements NavigationDrawerFragment.NavigationCallbacks,
        LoaderManager.LoaderCallbacks<CategoryFilter> {

    public static final String TAG = "MainActivity";
    /**
     * Request code for PremiumActivity; onActivityResult checks it before billingHelper sees any
     * result.
     */
    private static final int REQUEST_PREMIUM = 20;

    SharedPreferences prefs;
    /**
     * A new adapter is made on each showPages call; it stays null until the first load, which
     * onLoadFinished and refreshCurrent test for.
     */
    FeedPagerAdapter pagerAdapter;
    ViewPager viewPager;
    MenuItem searchMenuItem;
    /**
     * Replaced by a new helper on each initBilling call.
     */
    BillingHelper billingHelper;

    private Toolbar toolbar;
    private TabLayout tabs;
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private FloatingActionButton fab;

    /**
     * Categories of the last loaded filter; showPages builds nothing while this is null, and its
     * size is passed to the pager adapter.
     */
    private List<Category2> categories;
    private NavigationDrawerFragment.NavigationItemType selectedType = NavigationDrawerFragment.NavigationItemType.TYPE_CATEGORY;
    /**
     * Page to open after a rebuild; onLoadFinished overwrites it with the pager's current page so
     * a reload keeps the user's place.
     */
    private int selectedPosition;
    /**
     * -1 is both the starting value and the value an account change resets it to.
     */
    private long selectedCategoryId = -1;

    /** Opens the main screen with the given article opened (palabre://popular/&lt;id&gt;). */
    public static Intent newIntent(Context context, long articleId) {
        Intent intent = new Intent(context, MainActivity.class);
        // ACTION_VIEW with the popular URI sends the Intent into handleIntent's "popular" branch.
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(ShareIntents.getPopularUri(String.valueOf(articleId)));
        return intent;
    }

    /**
     * Returns exactly the Intent newIntent builds.
     */
    public static Intent createOpenIntent(Context context, long articleId) {
        return newIntent(context, articleId);
    }

    /**
     * Returns exactly the Intent newIntent builds.
     */
    public static Intent getArticleIntent(Context context, long articleId) {
        return newIntent(context, articleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // First run: no extension chosen yet, unless this is the end of the Feedly sign-in that makes one.
        Uri data = getIntent().getData();
        // Accepting the feedlyauth host lets the sign-in callback finish on this screen even
        // though no extension exists yet.
        if (!PalabreApplication.hasCurrentExtension() && (data == null || !"feedlyauth".equals(data.getHost()))) {
            startActivity(new Intent(this, WelcomeActivity.class));
            // The return skips all setup below, so for this instance the views, the loader and
            // billing are never created.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Spinner readMode = (Spinner) findViewById(R.id.toolbar_spinner);
        readMode.setAdapter(new ToolbarSpinnerAdapter(this, R.array.read_modes));
        // The stored index, 0 when unset, picks the spinner row in the order of
        // R.array.read_modes.
        readMode.setSelection(prefs.getInt(PrefKeys.READ_MODE_KEY, 0));
        readMode.setOnItemSelectedListener(new ReadModeSelectedListener(this));
        tabs = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new CurrentFragmentClickListener(this));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawer.setUp(R.id.navigation_drawer, drawerLayout);
        // Id 0 is the id every restartLoader call below reuses; each call builds a new
        // PreferenceDataLoader in onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
        initBilling();
        // Runs last, so progressBar already exists for the feedlyauth branch.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links that arrive while the activity exists go to handleIntent too; getIntent() is not
        // replaced, so onCreate's first-run check saw only the first Intent.
        handleIntent(intent);
    }

    /**
     * The palabre:// links: newcontent (this screen), newcontentwithactivity/&lt;isFeedly&gt;/&lt;since&gt;
     * (the new articles), popular/&lt;id&gt; (the article), keyword/&lt;id&gt; (its results), markasread/&lt;id&gt;
     * (saves the article for later, as the notification's action does), feedlyauth?code= (the end of the Feedly
     * sign-in).
     */
    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        // The plain launcher Intent, other schemes and host-less links return here and change
        // nothing.
        if (data == null || !"palabre".equals(data.getScheme()) || data.getHost() == null) {
            return;
        }
        List<String> path = data.getPathSegments();
        // Hosts without a case, newcontent among them, fall through and simply leave this screen
        // showing.
        switch (data.getHost()) {
            case "newcontentwithactivity":
                startActivity(new Intent(this, NotifyResultsActivity.class)
                        .putExtra("EXTENSION_IS_FEEDLY", Boolean.parseBoolean(path.get(0)))
                        .putExtra("TIMESTAMP", Long.parseLong(path.get(1))));
                break;
            case "popular":
                startActivity(new Intent(this, ArticleActivity.class)
                        .putExtra("com.bridatra.palabre.transition.displaySingleArticle", true)
                        .putExtra("com.bridatra.palabre.transition.id", Long.parseLong(data.getLastPathSegment())));
                break;
            case "keyword":
                startActivity(new Intent(this, KeywordResultsActivity.class)
                        .putExtra("keyword_id", Integer.parseInt(data.getLastPathSegment())));
                break;
            case "markasread":
                // Runs in the background and opens no screen.
                FeedUtils.markAsReadAsync(this, Long.parseLong(data.getLastPathSegment()), true, null);
                break;
            case "feedlyauth":
                // The spinner stays visible until the listener reports that the sign-in refresh
                // has finished.
                progressBar.setVisibility(View.VISIBLE);
                FeedlySignIn.handle(this, data, new RefreshManager.RefreshListener() {
                    @Override
                    public void onRefreshFinished(boolean success) {
                        // post runs the hide on the main thread, whatever thread calls the
                        // listener.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the activity registers, EventBus delivers any pending sticky event to the sticky
        // subscribers below.
        EventBus.getDefault().register(this);
        // The user has the articles in front of them: the next refresh's notification counts from here.
        prefs.edit().putLong("LAST_VIEWED_ARTICLE_RSS", 0).putLong("LAST_VIEWED_ARTICLE_FEEDLY", 0)
                .putInt("NB_UNREAD_SINCE_LAST_OPEN_RSS", 0).putInt("NB_UNREAD_SINCE_LAST_OPEN_FEEDLY", 0).apply();
    }

    @Override
    protected void onStop() {
        // Unregisters before super, mirroring the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // A submitted query goes to SearchResultsActivity, using that activity's searchable
        // configuration from SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new android.content.ComponentName(this, SearchResultsActivity.class)));
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusChangeListener(searchMenuItem, searchView));
        searchView.setOnQueryTextListener(new SearchQueryListener(searchMenuItem));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Loader<CategoryFilter> onCreateLoader(int id, Bundle args) {
        // Runs for loader id 0 on initLoader and on every restartLoader; every caller passes null
        // args.
        return new PreferenceDataLoader(this, true);
    }

    /**
     * The drawer gets the categories and counts through the bus; the pages are built again on
     * the current selection.
     */
    @Override
    public void onLoadFinished(Loader<CategoryFilter> loader, CategoryFilter filter) {
        // Sticky, so a subscriber that registers later still gets the latest filter.
        EventBus.getDefault().postSticky(new RepositoryHolder(filter));
        categories = filter.getCategories();
        if (pagerAdapter != null) {
            // On the first load there is no adapter yet, so selectedPosition keeps its default of
            // 0.
            selectedPosition = viewPager.getCurrentItem();
        }
        showPages();
    }

    @Override
    public void onLoaderReset(Loader<CategoryFilter> loader) {
    }

    @Override
    public void onItemSelected2(NavigationDrawerFragment.NavigationItemType itemType, int categoryPosition, long categoryId, String sourceId) {
        selectedType = itemType;
        selectedPosition = categoryPosition;
        selectedCategoryId = categoryId;
        showPages();
    }

    private void showPages() {
        // The drawer can report a choice before the loader has delivered, and viewPager is null
        // when onCreate returned early; in both cases nothing is built yet.
        if (categories == null || viewPager == null) {
            return;
        }
        // Each call builds a fresh adapter from categories.size(), the selection and the list.
        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager(), this, categories.size(), selectedType, selectedCategoryId, categories);
        viewPager.setAdapter(pagerAdapter);
        // The position is applied after setAdapter, because it refers to the new adapter's pages.
        viewPager.setCurrentItem(selectedPosition);
        // The tabs are linked after the adapter is set, so TabLayout reads the new pages.
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Marks every article of the page shown as read (the drawer's "mark all read").
     */
    public void refreshCurrent() {
        // If there are no pages yet, or the current page has no fragment, nothing is marked.
        ArticleListFragment fragment = pagerAdapter == null ? null : pagerAdapter.findFragmentByPosition(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.markAllAsRead();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReadModeChangedEvent event) {
        // The reload picks up the new mode, and onLoadFinished then rebuilds the pages.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /** Another account is current: the drawer and the pages show its categories, from the first. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExtensionChangedEvent event) {
        selectedType = NavigationDrawerFragment.NavigationItemType.TYPE_CATEGORY;
        selectedCategoryId = -1;
        // Jumps to page 0 without animation; onLoadFinished then copies that 0 into
        // selectedPosition, so the new account's pages open at the first one.
        viewPager.setCurrentItem(0, false);
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(RefreshRegistrationEvent event) {
        // Only an enabled registration triggers a reload; a disabled one is ignored.
        if (event.isEnabled()) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * A Feedly account was just signed in: the snackbar offers to choose its sources.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(OnNewFeedlyAccountEvent event) {
        // LENGTH_INDEFINITE keeps the snackbar, anchored on the fab, showing until its action is
        // used or it is dismissed.
        Snackbar snackbar = Snackbar.make(fab, R.string.feedly_logged_in, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.manage_sources, new ManageSourcesSnackbarListener(this, snackbar)).show();
    }

    /**
     * The premium screen, on the card asked for (posted sticky by the settings, which close then).
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(PremiumEvent event) {
        // Removing the event first stops the premium screen from opening again when onStart next
        // registers on the bus.
        EventBus.getDefault().removeStickyEvent(event);
        startActivityForResult(PremiumActivity.newIntent(this, event.getProduct()), REQUEST_PREMIUM);
    }

    void initBilling() {
        // Each call creates a new helper and starts a fresh setup, with this activity handed to
        // the listener.
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new BillingSetupListener(this));
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a purchase the store is asked again: BillingInventoryListener unlocks premium if it finds it.
        if (requestCode == REQUEST_PREMIUM) {
            // A cancelled purchase runs no new setup.
            if (resultCode == RESULT_OK) {
                initBilling();
            }
            return;
        }
        // Other request codes go to billingHelper first; super gets them only when there is no
        // helper or the helper does not handle the code.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * These getters give ThemedActivity this screen's views; they are null if onCreate returned
     * early.
     */
    @Override
    protected TabLayout getTabLayout() {
        return tabs;
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    protected ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME;
    }

    @Override
    protected FloatingActionButton getFab() {
        return fab;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
