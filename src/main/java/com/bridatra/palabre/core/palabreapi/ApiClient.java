package com.bridatra.palabre.core.palabreapi;

import android.os.Handler;
import android.os.Looper;

import com.bridatra.palabre.core.network.HttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static PalabreService instance;

    /**
     * Built only once. The base URL, the converter and the HTTP client are fixed on the first call
     * and reused after that. Answers reach the main thread, as Retrofit hands them on a device.
     */
    public static PalabreService getService() {
        if (instance == null) {
            // Gson converts both request bodies and responses.
            Retrofit retrofitInstance = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ApiConfig.baseUrl)
                    .client(HttpClient.getInstance().getClient())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            instance = retrofitInstance.create(PalabreService.class);
        }

        return instance;
    }
}
