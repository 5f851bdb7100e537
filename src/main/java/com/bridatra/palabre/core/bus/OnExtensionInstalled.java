/*
 * Event storing a ComponentName in a final field at construction; the class offers no getter for
 * it.
 */
package com.bridatra.palabre.core.bus;

import android.content.ComponentName;

public class OnExtensionInstalled extends EventBusEvent {

    private final ComponentName componentName;

    public OnExtensionInstalled(ComponentName componentName) {
        this.componentName = componentName;
    }

}
