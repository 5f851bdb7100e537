/*
 * Event storing a ComponentName in a final field at construction; no accessor reads it back.
 */
package com.bridatra.palabre.core.bus;

import android.content.ComponentName;

public class ExtensionChangedEvent extends EventBusEvent {

    private final ComponentName componentName;

    public ExtensionChangedEvent(ComponentName componentName) {
        this.componentName = componentName;
    }

}
