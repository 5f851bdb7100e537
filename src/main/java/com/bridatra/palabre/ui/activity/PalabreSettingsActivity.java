/*
 * Hosts the settings screen: a toolbar with an up arrow, a ViewPager of preference pages fed by
 * SettingsPagerAdapter2, and a SlidingTabLayout whose tabs a SettingsColorProvider colors. An
 * intent carrying the notification preferences category opens directly on the notifications page.
 * The overrides tell ThemedActivity which views this screen has, returning null for those it
 * lacks, and which theme style to use.
 */
package com.bridatra.palabre.ui.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.adapter.SettingsPagerAdapter2;
import com.bridatra.palabre.ui.views.SlidingTabLayout;
import com.bridatra.palabre.util.AnalyticsTracker;

public class PalabreSettingsActivity extends ThemedActivity {

    /**
     * The preference pages, the first six in the order of the screen's tabs; FULL_WIDGET is the widget settings'
     * page. A page is saved by its ordinal.
     */
    public enum SettingsPage {
        SYNCING, DISPLAY, QUICK_ACTIONS, READING, NOTIFICATIONS, OTHER, FULL_WIDGET;

        /**
         * Both lookups index values() directly, so any id or position outside 0 to 6 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static SettingsPage fromId(int id) {
            return values()[id];
        }

        public static SettingsPage fromPosition(int position) {
            return values()[position];
        }
    }

    private static final String TAG = PalabreSettingsActivity.class.getSimpleName();

    private ViewPager pager;
    private SettingsPagerAdapter2 adapter;
    private Toolbar toolbar;
    private SlidingTabLayout slidingTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ThemedActivity sets the theme ("AppThemeSettings" + the user's theme) before the layout is inflated.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsTracker.trackScreen(this, "Settings");

        pager = (ViewPager)findViewById(R.id.pager);
        // The adapter gets the framework fragment manager from getFragmentManager, not the support
        // one.
        adapter = new SettingsPagerAdapter2(this, getFragmentManager());
        pager.setAdapter(adapter);

        slidingTabs = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        slidingTabs.setTabViewIds(R.layout.tab_item, R.id.tab_text);

        SettingsColorProvider colorProvider = new SettingsColorProvider(this);

        // getCategories returns null when the intent has no categories, hence the check.
        if(getIntent().getCategories() != null) {
            // NOTIFICATIONS has ordinal 4, so a matching intent opens the fifth page of the pager.
            for(String category : getIntent().getCategories()) {
                // Go to Notifications tab if that category was clicked
                if(category.equals("android.intent.category.NOTIFICATION_PREFERENCES")) {
                    // This assumes the pager's tabs are in the same order as the SettingsPage
                    // constants.
                    pager.setCurrentItem(SettingsPage.NOTIFICATIONS.ordinal());
                }
            }
        }

        slidingTabs.setCustomTabColorizer(colorProvider);
        slidingTabs.setViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This screen has no TabLayout, drawer, progress bar or FAB; its tabs come from the
     * SlidingTabLayout instead.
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
    protected ViewPager getViewPager() {
        // Besides the toolbar, the pager is the only one of these views that this screen hands to
        // ThemedActivity.
        return pager;
    }

    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME_SETTINGS;
    }

    @Override
    protected FloatingActionButton getFab() {
        return null;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
