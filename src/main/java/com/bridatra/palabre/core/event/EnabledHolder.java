/*
 * Immutable boolean wrapper that, unlike ToggleEvent, does not extend Event.
 */
package com.bridatra.palabre.core.event;

public class EnabledHolder {

	private final boolean enabled;

	public EnabledHolder(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
