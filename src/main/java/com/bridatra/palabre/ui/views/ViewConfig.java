/*
 * An immutable holder for a view's visibility, animation flag and threshold value.
 */
package com.bridatra.palabre.ui.views;

public class ViewConfig {
    private final boolean animated;
    private final boolean visible;
    private final float threshold;

    /**
     * The argument order is visible then animated, which differs from the order the fields are
     * declared in.
     */
    public ViewConfig(boolean visible, boolean animated, float threshold) {
        this.visible = visible;
        this.animated = animated;
        this.threshold = threshold;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getAnimated() {
        return animated;
    }

    public float getThreshold() {
        return threshold;
    }
}
