/*
 * Event reporting cache progress as a remaining task count and a total task count, both fixed at
 * construction; it extends Event, not EventBusEvent.
 */
package com.bridatra.palabre.core.event;

public class CacheStatusEvent extends Event {

    private final int remainingTasks;
    private final int totalTasks;

    public CacheStatusEvent(int remainingTasks, int totalTasks) {
        this.remainingTasks = remainingTasks;
        this.totalTasks = totalTasks;
    }

    public int getRemainingCount() {
        return remainingTasks;
    }

    public int getTotalCount() {
        return totalTasks;
    }
}
