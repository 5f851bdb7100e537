/*
 * Event bus event that carries a set of Long values for read articles.
 */
package com.bridatra.palabre.core.bus;

import java.util.Set;

public class ReadArticlesToShowEvent extends EventBusEvent {

    private final Set<Long> readArticles;

    public ReadArticlesToShowEvent(final Set<Long> readArticles)
    {
        // Keeps the caller's set reference, so later changes to that set show here too.
        this.readArticles = readArticles;
    }
}
