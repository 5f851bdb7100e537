package com.bridatra.palabre.api.provider;

/**
 * The content authority and database of the current extension; PalabreApplication.setCurrentExtension sets them.
 */
public class PalabreApiProviderAuthority {
    public static String CONTENT_AUTHORITY = "com.bridatra.palabre.provider.rss";
    public static String DB_NAME = "palabre_rss.db";
}
