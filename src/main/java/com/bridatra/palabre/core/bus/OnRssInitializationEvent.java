/*
 * Event carrying one initiating flag, set at construction and read through isInitiating.
 */
package com.bridatra.palabre.core.bus;

public class OnRssInitializationEvent extends EventBusEvent {
    private boolean initiating;

    public OnRssInitializationEvent(boolean initiating) {
        this.initiating = initiating;
    }

    public boolean isInitiating() {
        return initiating;
    }
}
