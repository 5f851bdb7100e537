package com.bridatra.palabre.core.feedly.data;

/**
 * A feed marked read up to asOf (a millisecond time, kept as text for the selection argument).
 */
public class Feeds {

    private String id;
    private String asOf;

    public String getId() {
        return id;
    }

    public String getAsOf() {
        return asOf;
    }
}
