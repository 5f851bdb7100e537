/*
 * Base activity for theming. Subclasses name their theme family and hand over the views to tint
 * through the abstract getters, returning null for any they lack. onCreate resolves and sets the
 * style before the superclass builds the window. onPostCreate then calls applyThemeColors after
 * the subclass has built its views, and subclasses may call it again later.
 */
package com.bridatra.palabre.ui.activity;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

/**
 * Base of the app's screens: applies the theme chosen in the settings (style "&lt;prefix&gt;&lt;USER_THEME&gt;")
 * before the views exist, and tints the screen's bars with the custom colours when they are on.
 */
public abstract class ThemedActivity extends AppCompatActivity {

    public enum ThemeStyle {
        APP_THEME("AppTheme"),
        APP_THEME_TRANSPARENT_ACTION_BAR("AppThemeTransparentActionBar"),
        APP_THEME_TRANSPARENT_ACTION_BAR_IMMERSIVE("AppThemeTransparentActionBarImmersive"),
        APP_THEME_SETTINGS("AppThemeSettings");

        /**
         * Style name prefix handed to ViewUtils.getThemeResId.
         */
        private final String prefix;

        ThemeStyle(String prefix) {
            this.prefix = prefix;
        }
    }

    protected abstract TabLayout getTabLayout();

    protected abstract DrawerLayout getDrawerLayout();

    protected abstract ProgressBar getProgressBar();

    protected abstract ViewPager getViewPager();

    protected abstract ThemeStyle getThemeStyle();

    protected abstract FloatingActionButton getFab();

    public abstract Toolbar getToolbar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate, or the window and views would be built with
        // the manifest's theme.
        int theme = ViewUtils.getThemeResId(this, getThemeStyle().prefix);
        // 0 is never a valid resource id, so an unresolved style leaves the default theme in
        // place.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so the getters return views that are already
        // inflated.
        applyThemeColors();
    }

    /**
     * Tints the toolbar, tabs, drawer status bar, progress bar and FAB with the custom colours.
     * Without custom colours the theme's own colours stay.
     */
    public void applyThemeColors() {
        if (!ThemeColors.isCustomColorsEnabled()) {
            return;
        }
        int primary = ThemeColors.getPrimaryColor(this);
        if (getToolbar() != null) {
            getToolbar().setBackgroundColor(primary);
        }
        if (getTabLayout() != null) {
            getTabLayout().setBackgroundColor(primary);
            getTabLayout().setSelectedTabIndicatorColor(ThemeColors.getAccentColor(this));
        }
        // With a drawer, the drawer paints the status bar area. Otherwise the window's status bar
        // is coloured directly, which is only possible from Lollipop on.
        if (getDrawerLayout() != null) {
            getDrawerLayout().setStatusBarBackgroundColor(ThemeColors.getStatusColor(this));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.getStatusColor(this));
        }
        // Indeterminate tinting is only applied from Lollipop on, so older versions keep the
        // theme's colour.
        if (getProgressBar() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getProgressBar().setIndeterminateTintList(ColorStateList.valueOf(ThemeColors.getAccentColor(this)));
        }
        if (getFab() != null) {
            ThemeColors.tintFab(this, getFab());
        }
    }
}
