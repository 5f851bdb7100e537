/*
 * Event carrying a Bundle of arguments, stored as given and returned as the same reference.
 */
package com.bridatra.palabre.core.bus;

import android.os.Bundle;

public class PageSelectedEvent extends EventBusEvent {

    private final Bundle arguments;

    public PageSelectedEvent(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return arguments;
    }
}
