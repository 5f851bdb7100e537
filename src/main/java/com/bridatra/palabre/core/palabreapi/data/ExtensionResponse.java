package com.bridatra.palabre.core.palabreapi.data;

import java.util.List;

/**
 * The featured extensions that the app's API lists.
 */
public class ExtensionResponse {
    private List<Extension> extensions;

    public List<Extension> getExtensions() {
        return extensions;
    }
}
