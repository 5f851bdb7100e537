/*
 * Empty event subclass whose meaning comes solely from its class.
 */
package com.bridatra.palabre.core.event;

public class FeedSelectedEvent extends Event {

}
