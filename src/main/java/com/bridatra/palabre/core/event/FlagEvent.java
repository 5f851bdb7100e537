/*
 * Event carrying one boolean, fixed at construction and read through isFlag.
 */
package com.bridatra.palabre.core.event;

public class FlagEvent extends Event {

	private boolean flag;

	public FlagEvent(boolean flag) {
		this.flag = flag;
	}

	public boolean isFlag() {
		return flag;
	}
}
