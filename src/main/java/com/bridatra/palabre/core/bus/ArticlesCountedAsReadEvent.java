package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.data.a_2;

import java.util.Map;

public class ArticlesCountedAsReadEvent extends EventBusEvent {

    /**
     * Keyed by Long id; kept by reference, so later changes to the map stay visible.
     */
    private Map<Long, a_2> articlesAsRead;

    public Map<Long, a_2> getArticlesAsRead() {
        return articlesAsRead;
    }

    public ArticlesCountedAsReadEvent(Map<Long, a_2> articlesAsRead) {
        this.articlesAsRead = articlesAsRead;
    }
}
