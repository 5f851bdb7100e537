package com.bridatra.palabre.core.feedly.data;

/**
 * The signed-in account; its id names the user's streams ("user/<id>/category/global.all").
 */
public class FeedlyProfile {

    private String id;

    public String getId() {
        return id;
    }
}
