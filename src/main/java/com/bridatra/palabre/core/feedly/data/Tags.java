package com.bridatra.palabre.core.feedly.data;

/**
 * A tag of an entry, such as "user/<id>/tag/global.saved".
 */
public class Tags {

    private String id;

    public String getId() {
        return id;
    }
}
