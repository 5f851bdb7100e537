/*
 * Event wrapping a component name fixed at construction; with no getter, receivers see only the
 * type.
 */
package com.bridatra.palabre.core.event;

import android.content.ComponentName;

public class ComponentAddedEvent extends Event {

	private final ComponentName component;

	public ComponentAddedEvent(ComponentName component) {
		this.component = component;
	}
}
