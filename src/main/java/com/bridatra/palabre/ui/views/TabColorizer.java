package com.bridatra.palabre.ui.views;

/**
 * Gives SlidingTabLayout the colours of the tab indicator and dividers at a position.
 */
public interface TabColorizer {
    int getIndicatorColor(int position);

    int getDividerColor(int position);
}
