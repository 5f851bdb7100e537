package com.bridatra.palabre.core.palabreapi.data;

/**
 * A language that the app's API has recommendations for.
 */
public class Language {
    private String language;

    public String getLanguage() {
        return language;
    }
}
