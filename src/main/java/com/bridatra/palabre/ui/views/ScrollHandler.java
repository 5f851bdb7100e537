package com.bridatra.palabre.ui.views;

/**
 * A view that hides while a list scrolls one way and comes back when it scrolls the other.
 */
public interface ScrollHandler {
    void setHidden(boolean hidden);
}
