package com.bridatra.palabre.core.palabreapi;

public class ApiConfig {
    /**
     * Retrofit requires the trailing slash. The service paths have no leading slash, so they are
     * added after "api/".
     */
    static String baseUrl = "http://api.example/api/";
}
