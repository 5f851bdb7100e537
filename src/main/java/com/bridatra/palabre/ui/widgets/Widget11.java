/*
 * Builds a small home-screen widget that shows a title and an article count for the category, the
 * source or the whole account linked to a widget id. buildRemoteViews first reads the widget's
 * stored row, inserting one if none exists. It then tries the category, then the source, then
 * falls back to an account-wide unread count. When the stored category or source no longer exists,
 * it binds the defaults and clears that id in the row, so the next build takes another branch.
 * Last it sets the account's extension icon and a click that opens MainActivity. onReceive turns
 * broadcasts that carry an id array into onUpdate calls.
 */
package com.bridatra.palabre.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatra.palabre.R;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.provider.widgets.model.WidgetType;
import com.bridatra.palabre.provider.widgets.model.WidgetUpdater;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.ViewUtils;

import java.util.HashSet;
import java.util.List;

public class Widget11 extends BaseWidgetProvider {

    private static final String TAG = Widget11.class.getSimpleName();

    /**
     * Reads the stored widget settings first, because category, source and account decide every
     * later query.
     */
    @Override
    public RemoteViews buildRemoteViews(final Context context, int appWidgetId, boolean appWidgetFirstCall) {
        WidgetQuery widgetQuery = new WidgetQuery();
        widgetQuery.whereAppWidgetIdIn(appWidgetId);
        WidgetCursor widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetContract.projection);
        // No row for this widget id: a WIDGET_11 row with current article -1 is inserted, then the
        // same query runs again, so moveToFirst below lands on the new row.
        if (widgetCursor.getCount() == 0) {
            // No widget row yet: create it now.
            WidgetUpdater widgetRecord = new WidgetUpdater();
            widgetRecord.setType(WidgetType.WIDGET_11).setAppWidgetId(appWidgetId).setCurrentArticleId(-1L);
            widgetRecord.insert(context.getContentResolver());

            widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetContract.projection);
        }
        widgetCursor.moveToFirst();

        // Boxed Longs, where null means unset; when both are set, the category wins, because it is
        // tested first.
        Long categoryId = widgetCursor.getCategory();
        Long sourceId = widgetCursor.getSource();
        long widgetRowId = widgetCursor.getId();
        String accountName = widgetCursor.getAuthority();
        // Closed once the four values are copied out, before any other query opens a cursor.
        widgetCursor.close();
        // A null or empty authority falls back to the current one.
        if (TextUtils.isEmpty(accountName)) {
            accountName = PalabreContentProvider.authority;
        }

        RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);

        if (categoryId != null) {
            CategorySelection categoryQuery = new CategorySelection();
            categoryQuery.whereId(categoryId);
            CategoryCursor categoryCursor = categoryQuery.query(accountName, context.getContentResolver(), new String[]{"category__title"});
            // The stored category id matches no category under this authority.
            if (categoryCursor.getCount() == 0) {
                bindDefaultViews(accountName, context, localRemoteViews);

                // Category not found: reset the widget's category id instead of deleting the widget row.
                WidgetUpdater widgetRecord = new WidgetUpdater();
                widgetRecord.setCategory(null);

                WidgetQuery wQuery = new WidgetQuery();
                // The reset targets the row by its own id, read above, not by the app widget id.
                wQuery.whereIdIn(widgetRowId);

                widgetRecord.update(context.getContentResolver(), wQuery);
                categoryCursor.close();
            } else {
                categoryCursor.moveToFirst();
                String categoryTitle = categoryCursor.getTitle();
                localRemoteViews.setTextViewText(R.id.cat_name, categoryTitle);
                categoryCursor.close();

                ArticleQueryBuilder articleQuery = new ArticleQueryBuilder();
                // Count query through ArticleQueryBuilder with the category and source ids passed
                // as text; the count is read from column 0 of the first row.
                ArticleCursor articleCursor = articleQuery.queryFiltered(context, accountName, ArticleColumns.countProjection, "", String.valueOf(categoryId), String.valueOf(sourceId), null, false, new HashSet<Long>(), true);
                // moveToNext from the initial before-first position lands on row 0, the same as
                // moveToFirst.
                articleCursor.moveToNext();
                localRemoteViews.setTextViewText(R.id.cat_count, String.valueOf(articleCursor.getInt(0)));
                articleCursor.close();
            }
        } else if (sourceId != null) {
            SourceSelection sourceQuery = new SourceSelection();
            sourceQuery.whereId(sourceId);
            SourceCursor sourceCursor = sourceQuery.query(accountName, context.getContentResolver(), new String[]{"source__title"});
            // Same recovery as for a missing category: defaults are bound and the source id is set
            // to null in this widget's row.
            if (sourceCursor.getCount() == 0) {
                bindDefaultViews(accountName, context, localRemoteViews);

                // Source not found: reset the widget's source id instead of deleting the widget row.
                WidgetUpdater widgetRecord = new WidgetUpdater();
                widgetRecord.setSource(null);

                WidgetQuery wQuery = new WidgetQuery();
                wQuery.whereIdIn(widgetRowId);

                widgetRecord.update(context.getContentResolver(), wQuery);
                sourceCursor.close();
            } else {
                sourceCursor.moveToFirst();
                String sourceTitle = sourceCursor.getTitle();
                localRemoteViews.setTextViewText(R.id.cat_name, sourceTitle);
                sourceCursor.close();

                ArticleSelection articleQuery = new ArticleSelection();
                // Counts only the unread articles of this source.
                articleQuery.whereRead(false).and().whereSourceId(sourceId);
                // An aggregate count(*) returns exactly one row with one column, so column 0 of
                // the first row is the count, e.g. 12 unread gives "12".
                Cursor articleCursor = articleQuery.query(accountName, context.getContentResolver(), new String[]{"count(*) as count"});
                articleCursor.moveToFirst();
                localRemoteViews.setTextViewText(R.id.cat_count, String.valueOf(articleCursor.getInt(0)));
                articleCursor.close();
            }
        } else {
            bindDefaultViews(accountName, context, localRemoteViews);
        }
        // Made visible once here, after whichever branch set its text.
        localRemoteViews.setViewVisibility(R.id.cat_count, View.VISIBLE);

        List<ExtensionRegistry.DataStoreItem> accounts = ExtensionRegistry.getInstance(context).getExtensions();
        // There is no break, so if several extensions share the authority the last one sets the
        // icon. With no match, or no icon, the icon is left as it is.
        for (ExtensionRegistry.DataStoreItem a: accounts) {
            if (accountName.equals(a.contentAuthority) && a.icon != null) {
                localRemoteViews.setImageViewBitmap(R.id.icon, ViewUtils.toBitmap(a.icon));
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT gives every instance of this widget the same
        // PendingIntent to open MainActivity.
        localRemoteViews.setOnClickPendingIntent(R.id.container, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        return localRemoteViews;
    }

    /**
     * Fallback binding: app name plus the count of unread articles for the account.
     */
    public void bindDefaultViews(String account, Context context, RemoteViews localRemoteViews) {
        localRemoteViews.setTextViewText(R.id.cat_name, context.getString(R.string.app_name));
        ArticleSelection articleQuery = new ArticleSelection();
        // No category or source filter here, so the count covers every unread article under the
        // given authority.
        articleQuery.whereRead(false);
        Cursor articleCursor = articleQuery.query(account, context.getContentResolver(), new String[]{"count(*) as count"});
        articleCursor.moveToFirst();
        localRemoteViews.setTextViewText(R.id.cat_count, String.valueOf(articleCursor.getInt(0)));
        articleCursor.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast carrying "widget_ids_key" rebuilds just those ids through onUpdate; all
        // other broadcasts, including the standard update, go to the base class.
        if (intent.hasExtra("widget_ids_key")) {
            int[] ids = intent.getExtras().getIntArray("widget_ids_key");
            this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else {
            super.onReceive(context, intent);
        }
    }
}
