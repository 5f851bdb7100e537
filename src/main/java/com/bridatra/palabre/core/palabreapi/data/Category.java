package com.bridatra.palabre.core.palabreapi.data;

import java.util.List;

/**
 * A category of recommended sources, with its colour.
 */
public class Category {
    private String name;
    private int color;
    private List<Source> sources;
    /** Whether the list shows the category's sources folded away (at first it does); set by the app. */
    public transient boolean collapsed = true;

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public List<Source> getSources() {
        return sources;
    }
}
