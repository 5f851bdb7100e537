/*
 * Wear-side singleton of WearApiHelper. It takes its client from PalabreWearApplication, which
 * starts a connection on each access, and keeps all helper logging silent.
 */
package com.bridatra.palabre.core;

import com.google.android.gms.common.api.GoogleApiClient;
import com.bridatra.palabre.PalabreWearApplication;
import com.bridatra.palabre.common.WearApiHelper;

public class WearApiHelperWear extends WearApiHelper {

    private static WearApiHelperWear INSTANCE;

    private String TAG = WearApiHelperWear.class.getSimpleName();

    private WearApiHelperWear() { }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static WearApiHelperWear getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WearApiHelperWear();
        }
        return INSTANCE;
    }

    @Override
    public GoogleApiClient getGoogleApiClient() {
        return PalabreWearApplication.getGoogleApiClient();
    }

    @Override
    public boolean isDebug() {
        // Returning false, together with the empty debug method, means receivedMessage and the
        // send path log nothing on the watch.
        return false;
    }

    @Override
    public void debug(String message) {
    }
}
