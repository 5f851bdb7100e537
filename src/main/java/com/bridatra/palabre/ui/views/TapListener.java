package com.bridatra.palabre.ui.views;

/**
 * Receives taps from TapGestureListener. A double tap never also produces onSingleTap.
 */
public interface TapListener {
    /**
     * Called when a single tap has been confirmed, i.e. it is not part of a double tap.
     */
    public void onSingleTap();

    /**
     * Called when the user has performed a double tap.
     */
    public void onDoubleTap();
}
