/*
 * Lets the user choose and style what one home-screen widget shows, then stores that choice as a
 * row in the widget table and refreshes the widget. onCreate finds the widget id being configured
 * and copies any row already stored for it into the default shared preferences. It then posts the
 * widget type to the settings pages and sets up the settings pager. While the activity is started,
 * EventBus events record the category or source the user picks. Choosing the done menu item runs
 * saveWidgetConfig, which reads those values and the preferences back, inserts or updates the row,
 * returns RESULT_OK to the widget host and finishes.
 */
package com.bridatra.palabre.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.ArticleRef;
import com.bridatra.palabre.core.event.SearchEvent;
import com.bridatra.palabre.core.event.WidgetSettingHolder;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.provider.widgets.model.WidgetType;
import com.bridatra.palabre.provider.widgets.model.WidgetUpdater;
import com.bridatra.palabre.ui.activity.ThemedActivity;
import com.bridatra.palabre.ui.adapter.SettingsPagerAdapter;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class to configure the widget
 */
public abstract class BaseWidgetConfigActivity extends ThemedActivity {

    private String TAG = BaseWidgetConfigActivity.class.getSimpleName();

    private SharedPreferences preferences;
    private SettingsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private int appWidgetId;
    /**
     * Category chosen for the widget; -1 means none, which makes the save clear the stored
     * category.
     */
    private long selectedId = -1;
    /**
     * Source id kept as text, null or empty meaning none; saveWidgetConfig parses it back to a
     * long.
     */
    private String sourceId;

    /**
     * Set by the FROM_GHOST extra or by a palabreconf URI; when true, the save refreshes only this
     * widget after a delay instead of refreshing every widget.
     */
    private boolean fromGhost = false;
    private Toolbar toolbar;

    @Override
    protected TabLayout getTabLayout() {
        return tabLayout;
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
        return viewPager;
    }

    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME;
    }

    @Override
    protected FloatingActionButton getFab() {
        return null;
    }

    protected abstract String getActivityTitle();

    /**
     * Called in onCreate to feed the settings pages and again in saveWidgetConfig to set the
     * stored type.
     */
    protected abstract WidgetType createDataSource();

    /**
     * Provider class that receives the single-widget refresh after a delayed save.
     */
    protected abstract Class<?> getProviderClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_conf);
        // Associate the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // With no extras the id keeps the int default 0; with extras but no id it becomes
            // INVALID_APPWIDGET_ID.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            fromGhost = extras.getBoolean("com.bridatra.palabre.ui.widgets.FROM_GHOST", false);
        }
        Uri data = intent.getData();
        // A palabreconf URI overrides the extras: its last path segment is parsed as the widget
        // id, so a path ending in /42 configures widget 42, and a non-numeric segment throws
        // NumberFormatException.
        if (data != null && data.getScheme().equals("palabreconf")) {
            appWidgetId = Integer.parseInt(data.getLastPathSegment());
            this.fromGhost = true;
        }
        // Both stay -1 when the widget has no stored row; for an existing row they take the stored
        // ids, which may be null, and are passed to the settings pager.
        Long catId = -1L;
        Long sourceId = -1L;
        final WidgetQuery noIdSelection = new WidgetQuery().whereAppWidgetIdIn(appWidgetId);
        WidgetCursor query = noIdSelection.query(getContentResolver(), WidgetContract.projection);
        query.moveToFirst();

        // An existing row means the widget is being reconfigured, so its stored settings become
        // the starting values of the settings screens.
        final boolean updatedWidget = query.getCount() > 0;

        if (updatedWidget) {
            // Load the stored widget settings into the preferences used by the settings screens
            Integer widgetColor = query.getColor();
            if (widgetColor == null) {
                widgetColor = ContextCompat.getColor(this, R.color.teal);
            }
            // Maps the stored color to a named material color and hue; when no match is found the
            // preferences fall back to "cyan" at hue 500.
            final Pair<String, Integer> foundMaterialColor = ViewUtils.findMaterialColor(this, widgetColor);
            Integer widgetBackgroundTransparency = query.getBgTransparency();
            // Null columns fall back to full opacity (255) and, below, to showing images.
            if(widgetBackgroundTransparency == null) widgetBackgroundTransparency = 255;
            Integer widgetTitleTransparency = query.getTitleTransparency();
            if(widgetTitleTransparency == null) widgetTitleTransparency = 255;
            Boolean widgetShowImages = query.getShowImages();
            if(widgetShowImages == null) widgetShowImages = true;
            String widgetTheme = query.getTheme();
            // The settings screen and the save read the provider as the extension's flattened component.
            String widgetProvider = null;
            // Finds the registered extension whose content authority matches the stored one; if
            // none matches, WIDGET_PROVIDER is put as null, which removes that key from the
            // preferences.
            for (ExtensionRegistry.DataStoreItem e : ExtensionRegistry.getInstance(this).getExtensions()) {
                if (e.contentAuthority.equals(query.getAuthority())) {
                    widgetProvider = e.componentName.flattenToShortString();
                    break;
                }
            }
            preferences.edit()
                    .putInt("WIDGET_COLOR", widgetColor)
                    .putInt(PrefKeys.WIDGET_COLOR_HUE_KEY, foundMaterialColor == null ? 500 : foundMaterialColor.second)
                    .putString(PrefKeys.WIDGET_COLOR_COLOR_KEY, foundMaterialColor == null ? "cyan" : foundMaterialColor.first)
            .putInt("WIDGET_BACKGROUND_TRANSPARENCY", widgetBackgroundTransparency)
            .putBoolean("WIDGET_SHOW_IMAGES", widgetShowImages)
            .putInt("WIDGET_TITLE_TRANSPARENCY", widgetTitleTransparency)
            .putString("WIDGET_PROVIDER", widgetProvider)
            .putString("WIDGET_THEME", widgetTheme)
            .apply();

            catId = query.getCategory();
            // A null category becomes -1, so a save clears it unless the user picks one.
            selectedId = (catId != null) ? catId : -1L;

            sourceId = query.getSource();
            this.sourceId = sourceId == null ? null : String.valueOf(sourceId);
        }
        query.close();

        // Posted sticky so that settings fragments subscribing later still receive the widget
        // type.
        EventBus.getDefault().postSticky(new WidgetSettingHolder(createDataSource()));

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        // The pager gets the stored category and source ids so its pages can start from them.
        this.pagerAdapter = new SettingsPagerAdapter(this, getFragmentManager(), catId, sourceId);
        this.viewPager.setAdapter(this.pagerAdapter);

        this.tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);

        setTitle(getActivityTitle());
        // set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.widget, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the category id and source name picked on a settings page until save; the name is
     * later parsed with Long.valueOf, so it must be numeric or empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ArticleRef event) {
        this.selectedId = event.getId();
        this.sourceId = event.getName();
    }

    /**
     * A search switches the pager back to its first tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SearchEvent event) {
        this.tabLayout.getTabAt(0).select();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done item saves; every item still reaches the superclass.
        if(item.getItemId() == R.id.done) {
            saveWidgetConfig();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs whenever the activity leaves the foreground, including after finish() in
     * saveWidgetConfig, so every widget gets a refresh broadcast on each exit.
     */
    @Override
    protected void onPause() {
        BaseWidgetProvider.updateAllWidgets(this);
        super.onPause();
    }

    private void saveWidgetConfig(){
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Puts the loading layout on the widget at once while the row is written and the refresh
        // runs.
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_loading_view);
        appWidgetManager.updateAppWidget(appWidgetId, rv);

        // Here we return the result and update widget values
        final Intent resultValue = new Intent();
        // The widget host reads the widget id from this result together with RESULT_OK.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set the result
        setResult(RESULT_OK, resultValue);

        final WidgetQuery noIdSelection = new WidgetQuery().whereAppWidgetIdIn(appWidgetId);
        // Counts the rows for this widget again instead of reusing the answer from onCreate, and
        // that count chooses between update and insert.
        WidgetCursor cursor = noIdSelection.query(this.getContentResolver(), new String[]{"COUNT(*) as count "});
        cursor.moveToFirst();
        final boolean updatedWidget = cursor.getInt(0) > 0;
        cursor.close();

        // Values come from the preferences filled in onCreate, with the same defaults; the color
        // is the current theme's status color rather than the WIDGET_COLOR preference, and the
        // authority is looked up from the component stored flattened in WIDGET_PROVIDER.
        WidgetUpdater builder = new WidgetUpdater()
                .setType(createDataSource())
                .setAppWidgetId(appWidgetId)
                .setCurrentArticleId(-1L)
                .setTheme(preferences.getString("WIDGET_THEME", ""))
                .setBgTransparency(preferences.getInt("WIDGET_BACKGROUND_TRANSPARENCY", 255))
                .setShowImages(preferences.getBoolean("WIDGET_SHOW_IMAGES", true))
                .setTitleTransparency(preferences.getInt("WIDGET_TITLE_TRANSPARENCY", 255))
                .setColor(ThemeColors.getStatusColor(this))
                .setAuthority(ExtensionRegistry.getInstance(this).getExtension(ComponentName.unflattenFromString(preferences.getString("WIDGET_PROVIDER", ""))).contentAuthority);

        // For example, selectedId 5 stores category 5, while -1 clears it.
        if (this.selectedId != -1) {
            builder.setCategory(selectedId);
        } else {
            builder.clearCategory();
        }
        // For example, sourceId "12" stores source 12, while null or empty clears it.
        if (!TextUtils.isEmpty(this.sourceId)) {
            builder.setSource(Long.valueOf(sourceId));
        } else {
            builder.clearSource();
        }

        // The update touches only the rows that match this widget id.
        if (updatedWidget) {
            // Widget already exist and are updating
            builder.update(getContentResolver(), noIdSelection);
        } else {
            // New widget creation
            builder.insert(getContentResolver());
        }
        // In the fromGhost case, only this widget of getProviderClass is refreshed after 300 ms,
        // using the application context because the activity has finished by then; otherwise every
        // widget is refreshed at once.
        if(this.fromGhost) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseWidgetProvider.notifyWidgetUpdated(PalabreApplication.getInstance(), appWidgetId, getProviderClass());
                }
            }, 300);
        }
        else {
            BaseWidgetProvider.updateAllWidgets(this);
        }
        finish();
    }

    @Override
    protected void onStart() {
        // Subscribed only while started, so ArticleRef and SearchEvent posted while stopped do not
        // reach this activity.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public Toolbar getToolbar() {
        return this.toolbar;
    }

}
