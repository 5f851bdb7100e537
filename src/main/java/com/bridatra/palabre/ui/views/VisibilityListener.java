package com.bridatra.palabre.ui.views;

/**
 * Called by ScrollDirectionListener with the visibility a view should take after a scroll.
 */
public interface VisibilityListener {
    /**
     * Dispatches notification to subscribed observers warning
     * about a view state change
     * @param visible the visibility of the View
     */
    public void onVisibilityChanged(boolean visible);

}
