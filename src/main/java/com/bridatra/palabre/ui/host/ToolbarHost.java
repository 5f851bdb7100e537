package com.bridatra.palabre.ui.host;

import android.support.v7.widget.Toolbar;

/**
 * Prototype for the hosting activity to implement to hide / show the toolbar and
 * entering / leaving fullscreen
 */
public interface ToolbarHost {

    void setFullscreen(boolean fullscreen);

    /**
     * Each flag controls one bar, so the toolbar and the tabs can differ.
     */
    void setBarsVisible(boolean showToolbar, boolean showTabs);

    float getToolbarAlpha();

    Toolbar getToolbar();

    boolean isBarsShown();

    boolean isDrawerLocked();
}
