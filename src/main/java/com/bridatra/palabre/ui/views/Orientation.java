package com.bridatra.palabre.ui.views;

/**
 * Directions a screen can be dragged in.
 */
public final class Orientation {

    private Orientation() {
    }

    /**
     * VERTICAL: the screen is dragged up or down, and closes when let go far enough.
     */
    public enum DragMode {
        VERTICAL
    }
}
