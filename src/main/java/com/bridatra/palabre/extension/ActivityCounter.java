package com.bridatra.palabre.extension;

/**
 * Told when ExtensionConnector starts and ends a request to an extension.
 */
public interface ActivityCounter {
    void onActivityStart();

    void onActivityStop();
}
