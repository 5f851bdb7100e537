package com.bridatra.palabre.core.feedly.data;

/**
 * The signed-in account; its id names the user's streams ("user/<id>/category/global.all"), the
 * rest shows in the navigation drawer.
 */
public class FeedlyProfile {

    private String id;
    private String email;
    private String fullName;
    private String picture;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPicture() {
        return picture;
    }
}
