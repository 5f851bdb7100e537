package com.bridatra.palabre.provider.widgets.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.bridatra.palabre.provider.base.BaseInsertBuilder;

/**
 * Use this class to apply updates to the database.<br>
 */
public class WidgetUpdater extends BaseInsertBuilder {
    /**
     * Update the row(s) specified by the query. Each column is only modified if
     * a value has been provided.
     */
    public int update(ContentResolver contentResolver, @Nullable WidgetQuery query) {
        // A null query passes a null selection and null args, so the update hits every row of the
        // widget table. Returns the number of rows changed.
        return contentResolver.update(getUri(), getValues(), query == null ? null : query.getSelection(), query == null ? null : query.getSelectionArgs());
    }

    public Uri getUri() {
        // Same table URI that WidgetQuery targets, so a query's selection matches this table's
        // columns.
        return WidgetContract.getContentUri();
    }

    @Override
    public Uri getContentUri(String account) {
        return getUri();
    }

    public Uri insert(ContentResolver contentResolver) {
        return contentResolver.insert(getUri(), values);
    }

    /**
     * Stores the values as a new row, as insert does.
     */
    public Uri save(ContentResolver contentResolver) {
        return insert(contentResolver);
    }

    /**
     * Set the value for column Type.
     */
    public WidgetUpdater setType(@Nullable WidgetType type) {
        // Stores the enum ordinal, not its name. Reordering or inserting WidgetType constants
        // silently changes what stored rows mean. Null writes SQL NULL.
        values.put("type", type == null ? null : Integer.valueOf(type.ordinal()));
        return this;
    }

    /**
     * Set the value for column ShowImages.
     */
    public WidgetUpdater setShowImages(@Nullable Boolean showImages) {
        // Passing null writes NULL rather than leaving the column as it is. Only columns whose
        // setter was never called are left out of the update.
        values.put("show_images", showImages);
        return this;
    }

    /**
     * Set the value for column AppWidgetId.
     */
    public WidgetUpdater setAppWidgetId(@Nullable Integer appWidgetId) {
        values.put("app_widget_id", appWidgetId);
        return this;
    }

    /**
     * Set the value for column Category.
     */
    public WidgetUpdater setCategory(@Nullable Long category) {
        values.put("category", category);
        return this;
    }

    /**
     * Set the value for column Authority.
     */
    public WidgetUpdater setAuthority(@Nullable String authority) {
        values.put("authority", authority);
        return this;
    }

    /**
     * Set the value for column TotalCount.
     */
    public WidgetUpdater setTotalCount(@Nullable Integer totalCount) {
        values.put("total_count", totalCount);
        return this;
    }

    /**
     * Set the value for column Source.
     */
    public WidgetUpdater setSource(@Nullable Long source) {
        values.put("source", source);
        return this;
    }

    /**
     * Set the value for column Theme.
     */
    public WidgetUpdater setTheme(@Nullable String theme) {
        values.put("theme", theme);
        return this;
    }

    /**
     * Set the value of Category to null.
     */
    public WidgetUpdater clearCategory() {
        // Same effect as setCategory(null): NULL is written into the column.
        values.putNull("category");
        return this;
    }

    /**
     * Set the value for column Color.
     */
    public WidgetUpdater setColor(@Nullable Integer color) {
        values.put("color", color);
        return this;
    }

    /**
     * Set the value for column CurrentArticleId.
     */
    public WidgetUpdater setCurrentArticleId(@Nullable Long currentArticleId) {
        values.put("current_article_id", currentArticleId);
        return this;
    }

    /**
     * Set the value of Source to null.
     */
    public WidgetUpdater clearSource() {
        // Same effect as setSource(null): NULL is written into the column.
        values.putNull("source");
        return this;
    }

    /**
     * Set the value for column TitleTransparency.
     */
    public WidgetUpdater setTitleTransparency(@Nullable Integer titleTransparency) {
        values.put("title_transparency", titleTransparency);
        return this;
    }

    /**
     * Set the value for column BgTransparency.
     */
    public WidgetUpdater setBgTransparency(@Nullable Integer bgTransparency) {
        values.put("bg_transparency", bgTransparency);
        return this;
    }
}
