/*
 * Lists the widget table's column names and builds the table's content Uri by appending "/widget"
 * to the WidgetsProvider content Uri.
 */
package com.bridatra.palabre.provider.widgets.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatra.palabre.provider.widgets.WidgetsProvider;

/**
 * Model reference class for table widget.
 */
public class WidgetContract implements BaseColumns {

    /**
     * When this array is passed as a query projection, its order sets the column indexes of the
     * returned cursor.
     */
    public static final String[] projection = new String[]{"_id",
            "app_widget_id", "type", "category", "source", "current_article_id", "total_count", "authority", "color", "theme", "title_transparency", "bg_transparency", "show_images"};

    public static Uri getContentUri() {
        return Uri.parse(WidgetsProvider.getContentUri() + "/widget");
    }
}
