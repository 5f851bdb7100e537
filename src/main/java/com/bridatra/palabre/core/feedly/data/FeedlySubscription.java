package com.bridatra.palabre.core.feedly.data;

/**
 * A subscribed feed: its description, its id ("feed/<url>") and its categories.
 */
public class FeedlySubscription extends FeedDescription {

    private String id;
    private FeedlyCategory[] categories;

    public String getId() {
        return id;
    }

    public FeedlyCategory[] getCategories() {
        return categories;
    }

    public void setCategories(FeedlyCategory[] categories) {
        this.categories = categories;
    }
}
