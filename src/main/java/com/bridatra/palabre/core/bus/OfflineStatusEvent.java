package com.bridatra.palabre.core.bus;

public class OfflineStatusEvent extends EventBusEvent {

    private final int remainingTasks;
    private final int totalTasks;

    /**
     * Takes remaining before total; swapping the arguments still compiles but inverts the
     * progress.
     */
    public OfflineStatusEvent(int remainingTasks, int totalTasks) {
        this.remainingTasks = remainingTasks;
        this.totalTasks = totalTasks;
    }

    public int getRemainingTasks() {
        return remainingTasks;
    }

    public int getTotalTasks() {
        return totalTasks;
    }
}
