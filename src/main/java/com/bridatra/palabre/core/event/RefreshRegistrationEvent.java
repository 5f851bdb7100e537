/*
 * Event recording a refresh type, an enabled flag and a set of registrations, each made of a name,
 * a value and a global flag, which receivers can add and query. Queries compare registrations
 * field by field through Registration.equals instead of by object identity.
 */
package com.bridatra.palabre.core.event;

import java.util.HashSet;
import java.util.Set;

public class RefreshRegistrationEvent extends Event {

	private static final String TAG = "ag";

	public enum RefreshType {
		BACKGROUND_REFRESH, OTHER
	}

	/**
	 * Starts false, so the event counts as disabled until setEnabled(true) is called.
	 */
	private boolean enabled = false;
	private RefreshType type;
	private Set<Registration> registrations = new HashSet<Registration>();

	/**
	 * Private, so outside code must give a RefreshType; this path would leave the type null.
	 */
	private RefreshRegistrationEvent() {
		super();
	}

	public RefreshRegistrationEvent(RefreshType refreshType) {
		this.type = refreshType;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Builds a probe registration and compares it with each stored one via equals, so a match
	 * depends on equal fields, not on the same object.
	 */
	public boolean isRegistered(String name, String value, boolean global) {
		Registration registration = new Registration(name, value, global);
		for (Registration registration2 : registrations) {
			if (registration2.equals(registration))
				return true;
		}
		return false;
	}

	public RefreshType getType() {
		return type;
	}

	public void register(String name, String value, boolean global) {
		Registration registration = new Registration(name, value, global);
		registrations.add(registration);
	}

	/**
	 * Non-static inner class, so each registration is created through, and tied to, an enclosing
	 * event instance.
	 */
	public class Registration {

		public String name;
		public String value;
		public boolean global;

		public Registration(String name, String value, boolean global) {
			super();
			this.name = name;
			this.value = value;
			this.global = global;
		}

		@Override
		public boolean equals(Object o) {
			// Null or any other type is never equal.
			if (o == null || !(o instanceof RefreshRegistrationEvent.Registration))
				return false;
			Registration registration = (Registration) o;
			// Requires the global flags to match and name and value to each match, with two nulls
			// counting as equal; for example (a, null, true) equals (a, null, true) but not (a,
			// null, false).
			return registration.global == global
					&& (registration.name == null && name == null || registration.name.equals(name))
					&& (registration.value == null && value == null || registration.value.equals(value));
		}

	}

}
