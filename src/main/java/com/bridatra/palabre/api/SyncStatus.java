package com.bridatra.palabre.api;

/**
 * The state of an extension's sync, as posted in ExtensionLoadedEvent.
 */
public enum SyncStatus {
    START, PROGRESS, STOP
}
