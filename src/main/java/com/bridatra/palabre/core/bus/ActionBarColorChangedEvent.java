/*
 * Marker event with no fields; posting its type alone is the signal.
 */
package com.bridatra.palabre.core.bus;

public class ActionBarColorChangedEvent extends EventBusEvent {
}
