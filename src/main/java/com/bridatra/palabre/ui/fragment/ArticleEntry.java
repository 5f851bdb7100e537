/*
 * Plain holder for one article's display data; its public fields carry no checks, and fragment
 * links each entry to an ArticleFragment.
 */
package com.bridatra.palabre.ui.fragment;

class ArticleEntry {
    public String title;
    public CharSequence text;
    public String summary;
    public String imageUrl;
    public long timestamp;
    public String category;
    public String link;
    public boolean isRead;

    final ArticleFragment fragment;

    ArticleEntry(ArticleFragment fragment) {
        this.fragment = fragment;
    }
}
