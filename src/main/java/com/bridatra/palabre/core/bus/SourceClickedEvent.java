package com.bridatra.palabre.core.bus;

/**
 * Offers a no-argument constructor and one taking the source id, and exposes a single read-only source id.
 */
public class SourceClickedEvent extends EventBusEvent {

    private long sourceId;

    public SourceClickedEvent() {
    }

    public SourceClickedEvent(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }


}
