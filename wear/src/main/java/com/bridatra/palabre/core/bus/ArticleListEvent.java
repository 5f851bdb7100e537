/*
 * Event-bus payload carrying the article list that the wear service parses from a REFRESH message.
 */
package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.common.data.Article;

import java.util.List;

public class ArticleListEvent {

    /**
     * Holds the list reference it is given, without copying it.
     */
    private final List<Article> articles;

    public ArticleListEvent(List<Article> articles) {

        this.articles = articles;
    }

    public List<Article> getArticles() {
        return articles;
    }
}
