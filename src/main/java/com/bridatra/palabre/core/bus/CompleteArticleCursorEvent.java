/*
 * Bundles an ArticleCursor with the ListViewType used to display it and two Boolean maps keyed by
 * article id, one for saved and one for unsaved state. All four values are final, set together in
 * the constructor and returned as given by the getters. A subscriber therefore receives the cursor
 * and its matching saved-state maps in a single event.
 */
package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.cursor.ArticleCursor;

import java.util.Map;

public class CompleteArticleCursorEvent extends EventBusEvent {

    private final ArticleCursor cursor;
    private final ListViewType displayMode;
    private final Map<Long, Boolean> savedArticles;
    private final Map<Long, Boolean> unsavedArticles;

    public CompleteArticleCursorEvent(ArticleCursor cursor, ListViewType displayMode,
                                      Map<Long, Boolean> savedArticles,
                                      Map<Long, Boolean> unsavedArticles) {
        this.cursor = cursor;
        this.displayMode = displayMode;
        this.savedArticles = savedArticles;
        this.unsavedArticles = unsavedArticles;
    }

    public ArticleCursor getCursor() {
        return cursor;
    }

    public ListViewType getDisplayMode() {
        return displayMode;
    }

    public Map<Long, Boolean> getSavedArticles() {
        return savedArticles;
    }

    public Map<Long, Boolean> getUnsavedArticles() {
        return unsavedArticles;
    }
}
