package com.bridatra.palabre.data;

import java.util.List;

/**
 * Defaults are not modified, unread count 0 and null categories until the setters run. Nothing
 * ties the unread count to the list size.
 */
public class CategoryFilter {
    private boolean modified;

    private int unreadCount;

    List<Category2> categories;

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setCategories(List<Category2> categories) {
        this.categories = categories;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isCounterRefreshRequired() {
        return modified;
    }

    public List<Category2> getCategories() {
        return categories;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
