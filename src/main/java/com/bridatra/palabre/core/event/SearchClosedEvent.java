/*
 * Fieldless event identified solely by its class.
 */
package com.bridatra.palabre.core.event;

public class SearchClosedEvent extends Event {

}
