/*
 * Event carrying one int position, fixed at construction and read through getPosition.
 */
package com.bridatra.palabre.core.bus;

public class LastArticleActivityReadArticleEvent extends EventBusEvent {

    private final int position;

    public LastArticleActivityReadArticleEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
