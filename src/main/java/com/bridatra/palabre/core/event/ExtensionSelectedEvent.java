/*
 * Mutable event whose component and name are set through setters after construction; both stay
 * null until set.
 */
package com.bridatra.palabre.core.event;

import android.content.ComponentName;

public class ExtensionSelectedEvent extends Event {

	private ComponentName component;
	private String name;

	public String getName() {
		return name;
	}

	public void setComponent(ComponentName component) {
		this.component = component;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ComponentName getComponent() {
		return component;
	}
}
