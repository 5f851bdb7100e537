/*
 * Empty base class for the event types here; it holds no state.
 */
package com.bridatra.palabre.core.event;

public class Event {

}
