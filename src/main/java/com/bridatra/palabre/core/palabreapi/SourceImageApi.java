/*
 * Wraps the source image and source update calls of the shared service. Each method builds its
 * request body if one is needed, then enqueues the call so that the outcome reaches the caller's
 * callback asynchronously.
 */
package com.bridatra.palabre.core.palabreapi;

import com.bridatra.palabre.core.palabreapi.body.ImageIdsBody;
import com.bridatra.palabre.core.palabreapi.body.SourceUpdateBody;
import com.bridatra.palabre.core.palabreapi.data.SourceImage;
import com.bridatra.palabre.data.Source2;

import okhttp3.ResponseBody;

import retrofit2.Callback;

import java.util.ArrayList;
import java.util.List;

public class SourceImageApi {

    private static final String logTag = "f";

    /**
     * Get the icon URL for a source given the site URL.
     * @param siteLink The site URL to get an image for
     */
    public static void fetchSourceImage(String siteLink, Callback<SourceImage> cb) {
        // The site link is passed through unchanged as the dataUrl query parameter.
        ApiClient.getService().getSourceImage(siteLink).enqueue(cb);
    }


    public static void updateSource(String siteLink, String name, String categoryId, Callback<ResponseBody> cb) {
        SourceUpdateBody body = new SourceUpdateBody();
        // The name argument fills sourceId and categoryId fills sourceLabel. The site link is sent
        // as a query parameter, not in the body.
        body.sourceId = name;
        body.sourceLabel = categoryId;
        ApiClient.getService().updateSource(siteLink, body).enqueue(cb);
    }

    public static void requestSourceImages(List<Source2> missingSources, Callback<List<SourceImage>> cb) {
        ImageIdsBody body = new ImageIdsBody();
        // Each source adds its siteUrl in input order. Duplicates are kept, and an empty input
        // sends an empty ids list.
        List<String> ids = new ArrayList<>();
        for (Source2 source : missingSources) {
            ids.add(source.siteUrl);
        }
        body.ids = ids;
        ApiClient.getService().postSourceImages(body).enqueue(cb);
    }
}
