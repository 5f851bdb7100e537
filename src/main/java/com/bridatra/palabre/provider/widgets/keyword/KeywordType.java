package com.bridatra.palabre.provider.widgets.keyword;

/**
 * Stored by ordinal in keywords.type, and the keyword screen's tab position is an ordinal too.
 */
public enum KeywordType {
    MUTE,
    NOTIFY
}
