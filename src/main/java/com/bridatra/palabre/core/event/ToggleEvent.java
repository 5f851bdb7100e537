/*
 * Event carrying one boolean, fixed at construction and read through isEnabled.
 */
package com.bridatra.palabre.core.event;

public class ToggleEvent extends Event {

	private boolean enabled;

	public ToggleEvent(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
