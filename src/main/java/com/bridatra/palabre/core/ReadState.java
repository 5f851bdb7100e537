/*
 * Read status of an article; fromOrdinal returns UNREAD for any ordinal outside 0 to 2.
 */
package com.bridatra.palabre.core;

public enum ReadState {
    UNREAD, READ, SAVED;

    public static ReadState fromOrdinal(int ordinal) {
        for (ReadState state : ReadState.values()) {
            if (state.ordinal() == ordinal) {
                return state;
            }
        }
        return UNREAD;
    }
}
