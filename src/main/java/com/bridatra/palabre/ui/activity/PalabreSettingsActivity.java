package com.bridatra.palabre.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.adapter.PreferencesPagerAdapter;
import com.bridatra.palabre.ui.views.SlidingTabLayout;
import com.bridatra.palabre.util.Analytics;
import com.bridatra.palabre.util.ViewUtils;

/**
 * Settings screen: the preference pages are shown in a ViewPager with sliding tabs, and it can
 * open straight on the Notifications tab.
 */
public class PalabreSettingsActivity extends AppCompatActivity {

    private static final String TAG = PalabreSettingsActivity.class.getSimpleName();

    private ViewPager pager;
    private PreferencesPagerAdapter adapter;
    private SlidingTabLayout slidingTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate() so that it applies when the layout is
        // inflated.
        setTheme(ViewUtils.getThemeResId(this, "AppThemeSettings"));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Analytics.trackScreen(this, "Settings");

        pager = (ViewPager)findViewById(R.id.pager);
        adapter = new PreferencesPagerAdapter(this, getFragmentManager());
        pager.setAdapter(adapter);

        slidingTabs = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        slidingTabs.setTabViewIds(R.layout.tab_item, R.id.tab_text);

        SettingsColorProvider colorProvider = new SettingsColorProvider(this);

        // getCategories() returns null when the intent has no categories.
        if(getIntent().getCategories() != null) {
            for(String category : getIntent().getCategories()) {
                // Go to Notifications tab if that category was clicked
                if(category.equals("android.intent.category.NOTIFICATION_PREFERENCES")) {
                    // This assumes the pager's tabs are in the same order as the SyncCategory
                    // constants.
                    pager.setCurrentItem(SyncCategory.NOTIFICATIONS.ordinal());
                }
            }
        }

        // The tab strip is bound to the pager only after the starting page has been chosen.
        slidingTabs.setCustomTabColorizer(colorProvider);
        slidingTabs.setViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the activity, and the item is still passed on to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
