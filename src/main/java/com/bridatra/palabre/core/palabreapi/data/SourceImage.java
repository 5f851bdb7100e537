package com.bridatra.palabre.core.palabreapi.data;

/**
 * A source's image as the app's API knows it: the image of the site at dataUrl, or, when it has none yet, a token
 * that lets the app store one.
 */
public class SourceImage {
    private String dataUrl;
    private String imageUrl;
    private String token;

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getToken() {
        return token;
    }
}
