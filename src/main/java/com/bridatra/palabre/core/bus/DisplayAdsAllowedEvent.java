/*
 * Mutable event whose boolean value and request time are set through setters after construction,
 * defaulting to false and 0.
 */
package com.bridatra.palabre.core.bus;

public class DisplayAdsAllowedEvent extends EventBusEvent {
    boolean value;
    long requestTime;

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
