package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.a.a.b_2;

import java.util.Map;

public class CompleteArticleCursorEvent extends EventBusEvent {

    private final b_2 cursor;
    /**
     * Two different types share the simple name b_2, so this one is fully qualified.
     */
    private final com.bridatra.palabre.core.b_2 displayMode;
    private final Map<Long, Boolean> savedArticles;
    private final Map<Long, Boolean> unsavedArticles;

    /**
     * All four values are stored by reference without null checks, and the maps are not copied, so
     * later changes to them stay visible.
     */
    public CompleteArticleCursorEvent(b_2 cursor, com.bridatra.palabre.core.b_2 displayMode,
                                      Map<Long, Boolean> savedArticles,
                                      Map<Long, Boolean> unsavedArticles) {
        this.cursor = cursor;
        this.displayMode = displayMode;
        this.savedArticles = savedArticles;
        this.unsavedArticles = unsavedArticles;
    }

    public b_2 getCursor() {
        return cursor;
    }

    public com.bridatra.palabre.core.b_2 getDisplayMode() {
        return displayMode;
    }

    public Map<Long, Boolean> getSavedArticles() {
        return savedArticles;
    }

    public Map<Long, Boolean> getUnsavedArticles() {
        return unsavedArticles;
    }
}
