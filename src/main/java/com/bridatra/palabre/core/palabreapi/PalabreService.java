/*
 * Declares the server calls as a Retrofit interface. Each path is relative to the configured base
 * URL. Each method returns a Call that the API helper classes enqueue, and the results are
 * converted from JSON.
 */
package com.bridatra.palabre.core.palabreapi;

import com.bridatra.palabre.core.palabreapi.body.ImageIdsBody;
import com.bridatra.palabre.core.palabreapi.body.SourceUpdateBody;
import com.bridatra.palabre.core.palabreapi.data.ExtensionResponse;
import com.bridatra.palabre.core.palabreapi.data.RecommendationResponse;
import com.bridatra.palabre.core.palabreapi.data.SourceImage;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface PalabreService {

    @GET("featured_extension.json")
    Call<ExtensionResponse> getFeaturedExtension(/* prevent caching */@Query("l") long time);

    @GET("categorysource/all/{displayLanguage}")
    Call<RecommendationResponse> getRecommendations(@Path("displayLanguage") String language);

    @GET("source/img/")
    Call<SourceImage> getSourceImage(@Query("dataUrl") String datUrl);

    /**
     * The source is identified by the dataUrl query parameter, and the new values are sent in a
     * JSON body. The raw response body is returned without conversion.
     */
    @PUT("source/")
    Call<ResponseBody> updateSource(@Query("dataUrl") String dataUrl, @Body SourceUpdateBody body);

    /**
     * Many ids are sent in one POST body, and the server returns a list of image records.
     */
    @POST("source/img/")
    Call<List<SourceImage>> postSourceImages(@Body ImageIdsBody body);
}
