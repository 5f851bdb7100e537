/*
 * Event wrapping a Bundle held by reference, so later changes to it remain visible.
 */
package com.bridatra.palabre.core.event;

import android.os.Bundle;

public class ExtrasEvent extends Event {

	private final Bundle extras;

	public ExtrasEvent(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}

}
