/*
 * Event holding a component name set at construction; no getter exposes it, so only the type
 * matters.
 */
package com.bridatra.palabre.core.event;

import android.content.ComponentName;

public class ComponentRemovedEvent extends Event {

	private final ComponentName component;

	public ComponentRemovedEvent(ComponentName component) {
		this.component = component;
	}
}
