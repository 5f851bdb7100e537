/*
 * Stateless event with only a no-argument constructor; it does not extend EventBusEvent.
 */
package com.bridatra.palabre.core.bus;

public class ExtensionAccountInfoReceivedEvent {
    public ExtensionAccountInfoReceivedEvent() {
    }
}
