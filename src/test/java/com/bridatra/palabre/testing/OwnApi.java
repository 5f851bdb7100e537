package com.bridatra.palabre.testing;

import com.bridatra.palabre.core.palabreapi.ApiConfig;
import com.bridatra.palabre.stubs.PalabreApiServer;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own API served by its stand-in on this machine. The app's setting (ApiConfig.baseUrl, read from
 * palabre.api.baseUrl once a process) points at each test's server; the app's own client is built anew for each test.
 */
public class OwnApi {

    public static PalabreApiServer start() throws Exception {
        PalabreApiServer server = new PalabreApiServer();
        server.start(0);
        ReflectionHelpers.setStaticField(ApiConfig.class, "baseUrl", server.getBaseUrl());
        return server;
    }
}
