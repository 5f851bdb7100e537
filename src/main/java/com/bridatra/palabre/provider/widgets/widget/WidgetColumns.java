/*
 * Names the widget table's columns and builds its content URI by appending "/widget" to the
 * provider's base URI.
 */
package com.bridatra.palabre.provider.widgets.widget;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatra.palabre.provider.widgets.WidgetsProvider;

public class WidgetColumns implements BaseColumns {
    public static final String[] columns = new String[] { "_id", "app_widget_id", "type", "category", "source", "current_article_id", "total_count", "authority" };

    public static Uri getContentUri() {
        // The URI is rebuilt on each call rather than cached.
        return Uri.parse(WidgetsProvider.getBaseContentUri() + "/widget");
    }
}
