/*
 * Enumerates two mark kinds, READ and SAVED, with no extra data.
 */
package com.bridatra.palabre.core;

public enum MarkType {
    READ,
    SAVED
}
