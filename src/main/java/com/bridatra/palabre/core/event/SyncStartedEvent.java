/*
 * Has no fields; only its class tells receivers anything.
 */
package com.bridatra.palabre.core.event;

public class SyncStartedEvent extends Event {

}
