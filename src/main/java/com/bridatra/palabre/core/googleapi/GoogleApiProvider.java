/*
 * A lazily created singleton that adapts WearMessenger to the application's shared
 * GoogleApiClient. Log output goes to Logcat at debug level, tagged with the class's simple name.
 * isLoggingEnabled always returns false.
 */
package com.bridatra.palabre.core.googleapi;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.common.WearMessenger;

public class GoogleApiProvider extends WearMessenger {
    private String tag = GoogleApiProvider.class.getSimpleName();
    private static GoogleApiProvider instance;

    private GoogleApiProvider() {
    }

    /**
     * The instance is created on the first call and the same one is returned after that.
     */
    public static GoogleApiProvider getInstance() {
        if (instance == null) {
            instance = new GoogleApiProvider();
        }
        return instance;
    }

    @Override
    public GoogleApiClient getClient() {
        // The client is fetched from the application on each call rather than kept here, so it
        // always matches what the application currently holds.
        return PalabreApplication.getGoogleApiClient();
    }

    @Override
    public void log(String s) {
        Log.d(tag, s);
    }

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }
}
