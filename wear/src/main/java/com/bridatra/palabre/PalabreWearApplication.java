/*
 * Application class that records itself as the context for a lazily built, static Wearable
 * GoogleApiClient, and starts a crash reporter at creation.
 */
package com.bridatra.palabre;

import android.app.Application;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import fr.bravalin.androidwearcrashreport.wear.CrashReporter;

public class PalabreWearApplication extends Application {

    private static GoogleApiClient googleApiClient;
    private static PalabreWearApplication appContext;

    /**
     * Builds the client on first use from appContext, so onCreate must have run first. Each call
     * starts connect() if the client is not connected and returns without waiting for the
     * connection.
     */
    public static GoogleApiClient getGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(appContext).addApi(Wearable.API).build();
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        return googleApiClient;
    }

    @Override
    public void onCreate() {
        appContext = this;
        super.onCreate();
        CrashReporter.getInstance(this).start();
    }
}
