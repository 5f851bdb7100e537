package com.bridatra.palabre.core.feedly.data;

/**
 * A feed of the catalogue as feeds/{id} describes it; search results carry the same members.
 */
public class FeedDescription {

    private String feedId;
    private String title;
    private String website;
    private String visualUrl;
    private Integer subscribers;
    private String description;

    public String getFeedId() {
        return feedId;
    }

    public String getTitle() {
        return title;
    }

    public String getWebsite() {
        return website;
    }

    public String getVisualUrl() {
        return visualUrl;
    }

    public Integer getSubscribers() {
        return subscribers;
    }

    public String getDescription() {
        return description;
    }
}
