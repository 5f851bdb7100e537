/*
 * Empty class with no state that does not extend Event.
 */
package com.bridatra.palabre.core.event;

public class DialogHolder {}
