/*
 * Event carrying one article id, set once in the constructor and read through its getter.
 */
package com.bridatra.palabre.core.bus;

public class ArticlePageChangeEvent extends EventBusEvent {

    long articleId;

    public  ArticlePageChangeEvent(long articleId) {
        this.articleId = articleId;
    }

    public long getArticleId() {
        return articleId;
    }
}
