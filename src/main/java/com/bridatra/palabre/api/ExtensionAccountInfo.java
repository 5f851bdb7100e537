package com.bridatra.palabre.api;

/**
 * The account an extension is signed in with, as it reports it to the app (ExtensionService's binder).
 */
public class ExtensionAccountInfo {
    private final String name;
    private final String email;
    private final String avatarUrl;

    public ExtensionAccountInfo(String name, String email, String avatarUrl) {
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
