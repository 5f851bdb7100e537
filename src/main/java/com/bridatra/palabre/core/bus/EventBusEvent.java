/*
 * Common base type for the bus events; it holds no state.
 */
package com.bridatra.palabre.core.bus;

public class EventBusEvent {

    public EventBusEvent() {
        // Default constructor
    }

}
