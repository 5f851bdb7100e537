package com.bridatra.palabre.data;

/**
 * What the reader's pager knows of an article when it makes its page; the page loads the rest.
 */
public class DisplayableArticle {

    public long id;

    public String title;

    public String summary;

    /**
     * Publication time in ms, 0 when unknown.
     */
    public long date;
}
