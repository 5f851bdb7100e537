package com.bridatra.palabre.provider.widgets.model;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseCursor;

/**
 * Cursor wrapper for the table widget.
 */
public class WidgetCursor extends BaseCursor {
    /**
     * Getters look columns up by name, so the wrapped cursor's projection must contain every
     * column read.
     */
    public WidgetCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Primary key.
     */
    public long getId() {
        Long res = getLongByName("_id");
        // _id is the only column whose NULL is rejected. Every other getter is @Nullable and
        // passes null through.
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the widget AppWidgetId value.<br>
     */
    @Nullable
    public Integer getAppWidgetId() {
        return getIntByName("app_widget_id");
    }

    /**
     * Get the widget Type value.<br>
     */
    @Nullable
    public WidgetType getType() {
        // The column holds a WidgetType ordinal, as written by WidgetUpdater.setType.
        Integer index = getIntByName("type");
        if (index == null) return null;
        // A stored index outside 0..2 (the three current constants) throws
        // ArrayIndexOutOfBoundsException.
        WidgetType type = WidgetType.values()[index];
        return type;
    }

    /**
     * Get the widget Category value.<br>
     */
    @Nullable
    public Long getCategory() {
        return getLongByName("category");
    }

    /**
     * Get the widget Source value.<br>
     */
    @Nullable
    public Long getSource() {
        return getLongByName("source");
    }

    /**
     * Get the widget CurrentArticleId value.<br>
     */
    @Nullable
    public Long getCurrentArticleId() {
        return getLongByName("current_article_id");
    }

    /**
     * Get the widget TotalCount value.<br>
     */
    @Nullable
    public Integer getTotalCount() {
        return getIntByName("total_count");
    }

    /**
     * Get the widget Authority value.<br>
     */
    @Nullable
    public String getAuthority() {
        return getStringByName("authority");
    }

    /**
     * Get the widget Color value.<br>
     */
    @Nullable
    public Integer getColor() {
        return getIntByName("color");
    }

    /**
     * Get the widget Theme value.<br>
     */
    @Nullable
    public String getTheme() {
        return getStringByName("theme");
    }

    /**
     * Get the widget TitleTransparency value.<br>
     */
    @Nullable
    public Integer getTitleTransparency() {
        return getIntByName("title_transparency");
    }

    /**
     * Get the widget BgTransparency value.<br>
     */
    @Nullable
    public Integer getBgTransparency() {
        return getIntByName("bg_transparency");
    }

    /**
     * Get the widget ShowImages value.<br>
     */
    @Nullable
    public Boolean getShowImages() {
        return getBooleanByName("show_images");
    }
}
