/*
 * Empty class that, unlike the event types here, does not extend Event.
 */
package com.bridatra.palabre.core.event;

public class ClickTarget {}
