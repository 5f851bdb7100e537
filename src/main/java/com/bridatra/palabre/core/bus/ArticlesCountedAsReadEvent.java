/*
 * Event carrying a map from Long ids to Article2 values, stored by the constructor and returned
 * unchanged by its getter.
 */
package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.data.Article2;

import java.util.Map;

public class ArticlesCountedAsReadEvent extends EventBusEvent {

    private Map<Long, Article2> articlesAsRead;

    public Map<Long, Article2> getArticlesAsRead() {
        return articlesAsRead;
    }

    public ArticlesCountedAsReadEvent(Map<Long, Article2> articlesAsRead) {
        this.articlesAsRead = articlesAsRead;
    }
}
