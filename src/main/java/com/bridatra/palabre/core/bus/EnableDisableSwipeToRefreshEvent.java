/*
 * Event carrying one enabled flag, fixed at construction and read through isEnabled.
 */
package com.bridatra.palabre.core.bus;

public class EnableDisableSwipeToRefreshEvent extends EventBusEvent {
    private boolean enabled;

    public EnableDisableSwipeToRefreshEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
