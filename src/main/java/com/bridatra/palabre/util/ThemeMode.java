/*
 * Lists three theme modes, each with a numeric code and a label, and maps a stored label back to
 * its mode.
 */
package com.bridatra.palabre.util;

import android.support.annotation.NonNull;

public enum ThemeMode {
    NORMAL(0, ""),
    DARK (1, "Dark"),
    BLACK(2, "Amoled");

    private final int code;
    private final String label;

    ThemeMode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Labels are compared exactly, case included. Any label that matches none of them returns
     * NORMAL.
     */
    public static @NonNull ThemeMode fromLabel(@NonNull String label) {
        for (ThemeMode mode: values()) {
            if (mode.label.equals(label)) {
                return mode;
            }
        }
        return NORMAL;
    }
}
