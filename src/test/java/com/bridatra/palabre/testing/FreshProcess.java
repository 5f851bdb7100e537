package com.bridatra.palabre.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric runs every test in one process: before each test's application is made, the statics that a new
 * process would start without are dropped (the event bus that the application's start installs, its extension).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Singletons.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
