/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.bridatra.palabre.core.bus;

public class PowerRetrieveNeededEvent extends EventBusEvent {
}
