/*
 * Event holding two maps keyed by article id with Boolean values, one for saved and one for
 * unsaved articles.
 */
package com.bridatra.palabre.core.bus;

import java.util.Map;

public class ArticleActivitySavedStateEvent extends EventBusEvent {

    private final Map<Long, Boolean> savedArticles;
    private final Map<Long, Boolean> unsavedArticles;

    /**
     * Both maps are stored as the same references passed in, so later changes by the poster show
     * through the getters.
     */
    public ArticleActivitySavedStateEvent(Map<Long, Boolean> savedArticles,
                                          Map<Long, Boolean> unsavedArticles) {
        this.savedArticles = savedArticles;
        this.unsavedArticles = unsavedArticles;
    }

    public Map<Long, Boolean> getSavedArticles() {
        return savedArticles;
    }

    public Map<Long, Boolean> getUnsavedArticles() {
        return unsavedArticles;
    }
}
