package com.bridatra.palabre.ui.views;

/**
 * Chooses the colours that {@link SlidingTabLayout} draws at each tab.
 */
public interface TabColorizer {

    int getIndicatorColor(int position);

    int getDividerColor(int position);
}
