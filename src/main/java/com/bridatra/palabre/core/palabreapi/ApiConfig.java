package com.bridatra.palabre.core.palabreapi;

public class ApiConfig {
    /**
     * Retrofit requires the trailing slash. The service paths have no leading slash, so they are
     * added after "api/". The palabre.api.baseUrl setting (a system property) points it at another server.
     */
    static String baseUrl = System.getProperty("palabre.api.baseUrl", "http://api.example/api/");
}
