/*
 * Refresh request that carries a reason, a flag for also refreshing categories, and a record of
 * columns already handled, each identified by category, source and a popular flag. Handlers can
 * call checkIfAlreadyTrigerred and then addTigerredColumn on the same event instance to skip a
 * column it has already reached. The record lives only in this instance, so a new event starts
 * with no columns marked.
 */
package com.bridatra.palabre.core.bus;

import java.util.HashSet;
import java.util.Set;

public class RefreshDataNeededEvent extends EventBusEvent {

    private static final String TAG = RefreshDataNeededEvent.class.getSimpleName();

    /**
     * Private no-argument constructor, so outside code must supply a RefreshReason.
     */
    private RefreshDataNeededEvent() {

    }

    public enum RefreshReason {
        BACKGROUND_REFRESH,
        OTHER
    }

    /**
     * Stays false unless setRefreshCategories changes it.
     */
    private boolean refreshCategories = false;

    private RefreshReason reason;

    /**
     * Holds the columns recorded by addTigerredColumn; checkIfAlreadyTrigerred scans it linearly
     * using ColumnIdentifier.equals.
     */
    private Set<ColumnIdentifier> triggerredColumns = new HashSet<>();

    public RefreshDataNeededEvent(RefreshReason reason) {
        this.reason = reason;
    }

    public boolean isRefreshCategories() {
        return refreshCategories;
    }

    public void setRefreshCategories(boolean refreshCategories) {
        this.refreshCategories = refreshCategories;
    }

    public static class ColumnIdentifier {

        public ColumnIdentifier(RefreshDataNeededEvent event,
                                String category,
                                String source,
                                boolean isPopular) {
            this.event = event;
            this.category = category;
            this.source = source;
            this.isPopular = isPopular;
        }

        public String category;
        public String source;
        public boolean isPopular;

        /**
         * Back-reference to the owning event; equals ignores it.
         */
        final RefreshDataNeededEvent event;

        @Override
        public boolean equals(Object o) {

            // Matches on isPopular, category and source, where two nulls count as equal; for
            // example (null, "a", true) equals (null, "a", true) but not (null, "a", false) or
            // ("x", "a", true).
            boolean condition = null != o && o instanceof ColumnIdentifier
                    && ((ColumnIdentifier) o).isPopular == isPopular
                    && (((ColumnIdentifier) o).category == null && category == null
                    || ((ColumnIdentifier) o).category != null && ((ColumnIdentifier) o).category.equals(category))
                    && ((((ColumnIdentifier) o).source == null && source == null)
                    || ((ColumnIdentifier) o).source != null && ((ColumnIdentifier) o).source.equals(source));
            return condition;
        }
    }

    /**
     * Builds a probe identifier and compares it with each recorded one through equals, returning
     * true on the first match and false when the set is empty.
     */
    public boolean checkIfAlreadyTrigerred(String category, String source, boolean isPopular) {

        ColumnIdentifier ci = new ColumnIdentifier(this, category, source, isPopular);

        for (ColumnIdentifier cii : triggerredColumns) {
            if (cii.equals(ci)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds an identifier for the given column to the set that checkIfAlreadyTrigerred scans.
     */
    public void addTigerredColumn(String category, String source, boolean isPopular) {

        ColumnIdentifier ci = new ColumnIdentifier(this, category, source, isPopular);
        triggerredColumns.add(ci);

    }

    public RefreshReason getReason() {
        return reason;
    }
}
