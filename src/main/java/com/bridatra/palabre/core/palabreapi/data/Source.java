/*
 * A plain value of the recommendations response: it has only getters, so its fields are fixed when
 * it is built, and any field the response lacks reads as null.
 */
package com.bridatra.palabre.core.palabreapi.data;

/**
 * A recommended source: its name, feed (dataUrl), site, image and description.
 */
public class Source {
    private String name;
    private String dataUrl;
    private String url;
    private String imageUrl;
    private String description;

    public String getName() {
        return name;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }
}
