/*
 * Holds the lists of sources and categories. Both stay null until their setters run.
 */
package com.bridatra.palabre.data;

import java.util.List;

/**
 * The fields are package-private, so code outside this package reaches them only through the
 * accessors below.
 */
public class Catalog {
    List<Source2> sources;

    List<Category2> categories;

    public List<Source2> getSources() {
        return sources;
    }

    public void setSources(List<Source2> sources) {
        this.sources = sources;
    }

    public List<Category2> getCategories() {
        return categories;
    }

    public void setCategories(List<Category2> categories) {
        this.categories = categories;
    }
}
