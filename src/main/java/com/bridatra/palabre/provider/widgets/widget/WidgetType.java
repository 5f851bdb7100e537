package com.bridatra.palabre.provider.widgets.widget;

/**
 * Stored by ordinal in the type column: only append new constants, never reorder or remove them.
 */
public enum WidgetType {
    // Order matters: the ordinal is what gets stored
    WIDGET_42, WIDGET_44, WIDGET_11
}
