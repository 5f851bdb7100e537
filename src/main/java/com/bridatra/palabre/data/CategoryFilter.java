package com.bridatra.palabre.data;

import java.util.List;

/**
 * Defaults are disabled, limit 0 and null categories until the setters run. Nothing ties the limit
 * to the list size.
 */
public class CategoryFilter {
    private boolean enabled;

    private int limit;

    List<Category2> categories;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setCategories(List<Category2> categories) {
        this.categories = categories;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public List<Category2> getCategories() {
        return categories;
    }

    public int getLimit() {
        return limit;
    }
}
