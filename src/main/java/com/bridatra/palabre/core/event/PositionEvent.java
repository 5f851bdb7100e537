/*
 * Event carrying one integer position, fixed at construction.
 */
package com.bridatra.palabre.core.event;

public class PositionEvent extends Event {

	private final int position;

	public PositionEvent(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
