package com.bridatra.palabre.core.bus;

/**
 * Uses the implicit no-argument constructor and exposes a single read-only source id.
 */
public class SourceClickedEvent extends EventBusEvent {

    private long sourceId;

    public long getSourceId() {
        return sourceId;
    }


}
