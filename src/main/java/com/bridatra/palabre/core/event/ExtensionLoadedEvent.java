/*
 * Event carrying a component name, a SyncStatus and an integer id. The component has no getter,
 * but the package-private fields can be read directly by classes in this package.
 */
package com.bridatra.palabre.core.event;

import android.content.ComponentName;

import com.bridatra.palabre.api.SyncStatus;

public class ExtensionLoadedEvent extends Event {

	ComponentName component;

	SyncStatus extension;
	
	int id;

	/**
	 * Private, so code outside this class must supply all three values through the public
	 * constructor.
	 */
	private ExtensionLoadedEvent() {

	}

	public ExtensionLoadedEvent(ComponentName component, SyncStatus extension, int id) {
		this.component = component;
		this.extension = extension;
		this.id = id;
	}
	
	public int getId() {
		return id;
	}

	public SyncStatus getExtension() {
		return extension;
	}
}
