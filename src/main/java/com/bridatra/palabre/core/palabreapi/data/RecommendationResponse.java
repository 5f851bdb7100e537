package com.bridatra.palabre.core.palabreapi.data;

import java.util.List;

/**
 * The recommended sources for a language, by category, and the languages there are recommendations for.
 */
public class RecommendationResponse {
    private List<Category> categories;
    private List<Language> languages;

    public List<Category> getCategories() {
        return categories;
    }

    public List<Language> getLanguages() {
        return languages;
    }
}
