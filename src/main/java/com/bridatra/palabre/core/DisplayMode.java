/*
 * Maps the stored list-view preference to a display layout and falls back to MAGAZINE for any
 * unknown number.
 */
package com.bridatra.palabre.core;

import android.content.SharedPreferences;

public enum DisplayMode {
    MAGAZINE(0),
    LIST_BIG(1),
    LIST(2);

    private final int value;

    private DisplayMode(int value) {
        this.value = value;
    }


    public static DisplayMode fromValue(int value) {
        for (DisplayMode mode : DisplayMode.values()) {
            if (value == mode.value) {
                return mode;
            }
        }
        return MAGAZINE;
    }

    public static DisplayMode fromPreferences(SharedPreferences prefs) {
        // The preference is kept as a string. A missing key reads as "0", which gives MAGAZINE,
        // while a non-numeric value makes parseInt throw.
        return DisplayMode.fromValue(Integer.parseInt(prefs.getString("LIST_VIEW_TYPE", "0")));
    }
}
