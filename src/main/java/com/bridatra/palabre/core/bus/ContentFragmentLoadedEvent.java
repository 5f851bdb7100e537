/*
 * Records category, source, search text and a newest-first flag in final fields at construction;
 * the class exposes no getters.
 */
package com.bridatra.palabre.core.bus;

public class ContentFragmentLoadedEvent extends EventBusEvent {

    private final String category;
    private final String source;
    private final boolean newestFirst;
    private final String search;

    /**
     * The argument order differs from the field order: search comes third and the boolean flag
     * last.
     */
    public ContentFragmentLoadedEvent(String category,
                                      String source,
                                      String search,
                                      boolean newestFirst) {
        this.category = category;
        this.source = source;
        this.search = search;
        this.newestFirst = newestFirst;
    }
}
