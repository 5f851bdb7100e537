/*
 * Lets the user view and add keywords, grouped by type into ViewPager pages linked to a tab strip.
 * The floating button opens a dialog with a text field. Confirming inserts an enabled keyword of
 * the type that matches the current page through the content resolver, then posts a
 * WidgetStateEvent for that type. Leaving the screen refreshes the app shortcuts through
 * ShortcutHelper.
 */
package com.bridatra.palabre.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.WidgetStateEvent;
import com.bridatra.palabre.provider.widgets.keyword.KeywordInserter;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.ui.adapter.FilterPagerAdapter;
import com.bridatra.palabre.ui.views.HideableFloatingActionsButton;
import com.bridatra.palabre.ui.views.PalabreEditText;
import com.bridatra.palabre.util.ShortcutHelper;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;

public class KeywordsActivity extends ThemedActivity {
    private android.support.v7.widget.Toolbar toolbar;
    /**
     * Opens the add-keyword dialog; handed to ThemedActivity through getFab.
     */
    private HideableFloatingActionsButton fab;
    private TabLayout tabs;
    private ViewPager pager;
    /**
     * The dialog maps the current page of this adapter to a KeywordType by position.
     */
    private FilterPagerAdapter pagerAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected TabLayout getTabLayout() {
        // Tabs, pager and fab stay null until onCreate assigns them, so these getters return null
        // before then.
        return tabs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        // This screen has no drawer or progress bar.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected android.support.v4.view.ViewPager getViewPager() {
        return pager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FloatingActionButton getFab() {
        return fab;
    }

    // Overrides

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keywords);
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab = (HideableFloatingActionsButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog uses the dark alert style when ThemeColors reports a dark theme.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(KeywordsActivity.this,
                        ThemeColors.isDarkTheme(KeywordsActivity.this) ? R.style.AppCompatAlertDialogStyleDark
                                : R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle(KeywordsActivity.this.getString(R.string.add_keyword));
                FrameLayout container = new FrameLayout(KeywordsActivity.this);
                // 16 dp of padding around the edit field, converted to pixels by ViewUtils.dpToPx.
                int padding = ViewUtils.dpToPx(KeywordsActivity.this, 16);
                container.setPadding(padding, padding, padding, padding);
                final PalabreEditText editText = new PalabreEditText(KeywordsActivity.this);
                container.addView(editText);
                alertDialogBuilder.setView(container);
                alertDialogBuilder.setPositiveButton(KeywordsActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is taken as typed and stored as an enabled keyword.
                        String text = editText.getText().toString();
                        KeywordInserter keywordInserter = new KeywordInserter();
                        keywordInserter.putEnabled(true);
                        keywordInserter.putKeyword(text);
                        KeywordType type;
                        // The current page position indexes KeywordType.values(): page 0 gives the
                        // first constant and page 1 the second, so the pager's page order must
                        // follow the enum's declaration order.
                        type = KeywordType.values()[pager.getCurrentItem()];
                        keywordInserter.putKeywordType(type);
                        // The insert runs before the WidgetStateEvent for the same type is posted
                        // on the default bus.
                        keywordInserter.insert(getContentResolver());
                        EventBus.getDefault().post(new WidgetStateEvent(type));
                    }
                });
                alertDialogBuilder.setNegativeButton(KeywordsActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without inserting anything.
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }
        });
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new FilterPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        tabs = (TabLayout) findViewById(R.id.sliding_tabs);
        // Links the tabs to the pager, so the tabs come from the adapter's pages and choosing a
        // tab moves the pager.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, and super still receives the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Runs after super.onStop, where the fragments delete the removed keywords, so the
        // shortcuts are refreshed from what is left each time this screen is left. The application
        // context is passed rather than the activity.
        super.onStop();
        ShortcutHelper.updateShortcuts(getApplicationContext());
    }

    @Override
    public android.support.v7.widget.Toolbar getToolbar() {
        return toolbar;
    }
}
