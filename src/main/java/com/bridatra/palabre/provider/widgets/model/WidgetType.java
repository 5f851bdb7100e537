/*
 * Widget kinds, stored as ordinals, so reordering remaps saved rows.
 */
package com.bridatra.palabre.provider.widgets.model;

public enum WidgetType {
    WIDGET_42,

    WIDGET_44,

    WIDGET_11
}
