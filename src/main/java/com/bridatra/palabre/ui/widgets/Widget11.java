package com.bridatra.palabre.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatra.palabre.R;
import com.bridatra.palabre.article.ArticleContract;
import com.bridatra.palabre.data.article.ArticleCursor;
import com.bridatra.palabre.article.ArticleQuery;
import com.bridatra.palabre.extension.AccountEntry;
import com.bridatra.palabre.extension.ExtensionManager;
import com.bridatra.palabre.provider.ProviderContract;
import com.bridatra.palabre.provider.article.ArticleProviderCursor;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategoryQuery;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.widgets.widget.WidgetColumns;
import com.bridatra.palabre.provider.widgets.widget.WidgetCursor;
import com.bridatra.palabre.provider.widgets.widget.WidgetQuery;
import com.bridatra.palabre.provider.widgets.widget.WidgetRecord;
import com.bridatra.palabre.provider.widgets.widget.WidgetType;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.DeviceUtils;

import java.util.HashSet;
import java.util.List;

/**
 * 1x1 widget showing a title and an article count for the widget's category, its source, or the
 * whole account.
 */
public class Widget11 extends BaseWidgetProvider {

    private static final String TAG = Widget11.class.getSimpleName();

    @Override
    public RemoteViews buildViews(final Context context, int appWidgetId, boolean appWidgetFirstCall) {
        WidgetQuery widgetQuery = new WidgetQuery();
        widgetQuery.whereWidgetId(appWidgetId);
        WidgetCursor widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetColumns.PROJECTION);
        // The first build for a widget id stores a row with no category or source. The query runs
        // again so the cursor below reads that stored row.
        if (widgetCursor.getCount() == 0) {
            // No widget row yet: create it now.
            WidgetRecord widgetRecord = new WidgetRecord();
            widgetRecord.setType(WidgetType.WIDGET_11).setWidgetId(appWidgetId).setRowId(-1L);
            widgetRecord.insert(context.getContentResolver());

            widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetColumns.PROJECTION);
        }
        widgetCursor.moveToFirst();

        Long categoryId = widgetCursor.getCategoryId();
        Long sourceId = widgetCursor.getSourceId();
        long widgetRowId = widgetCursor.getRowId();
        String accountName = widgetCursor.getAccountName();
        widgetCursor.close();
        // A null or empty account name falls back to the default account.
        if (TextUtils.isEmpty(accountName)) {
            accountName = ProviderContract.DEFAULT_ACCOUNT_NAME;
        }

        RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);

        // A category wins over a source when both ids are set.
        if (categoryId != null) {
            CategoryQuery categoryQuery = new CategoryQuery();
            categoryQuery.whereId(categoryId);
            CategoryCursor categoryCursor = categoryQuery.query(accountName, context.getContentResolver(), new String[]{"category__title"});
            // The stored category no longer exists. Show the account-wide count and clear only the
            // category id of this widget row, matched by its row id.
            if (categoryCursor.getCount() == 0) {
                bindDefaultViews(accountName, context, localRemoteViews);

                // Category not found: reset the widget's category id instead of deleting the widget row.
                WidgetRecord widgetRecord = new WidgetRecord();
                widgetRecord.setCategoryId(null);

                WidgetQuery wQuery = new WidgetQuery();
                wQuery.whereRowId(widgetRowId);

                widgetRecord.update(context.getContentResolver(), wQuery);
                categoryCursor.close();
            } else {
                categoryCursor.moveToFirst();
                String categoryTitle = categoryCursor.getTitle();
                localRemoteViews.setTextViewText(R.id.cat_name, categoryTitle);
                categoryCursor.close();

                ArticleQuery articleQuery = new ArticleQuery();
                // The count projection yields a single row, so the first column holds the number
                // shown.
                ArticleCursor articleCursor = new ArticleCursor(articleQuery.searchArticles(context, accountName, ArticleContract.countProjection, "", String.valueOf(categoryId), String.valueOf(sourceId), null, false, new HashSet(), true));
                articleCursor.moveToNext();
                localRemoteViews.setTextViewText(R.id.cat_count, String.valueOf(articleCursor.getInt(0)));
                articleCursor.close();
            }
        } else if (sourceId != null) {
            SourceSelection sourceQuery = new SourceSelection();
            sourceQuery.whereId(sourceId);
            SourceCursor sourceCursor = sourceQuery.query(accountName, context.getContentResolver(), new String[]{"source__title"});
            if (sourceCursor.getCount() == 0) {
                bindDefaultViews(accountName, context, localRemoteViews);

                // Source not found: reset the widget's source id instead of deleting the widget row.
                WidgetRecord widgetRecord = new WidgetRecord();
                widgetRecord.setSourceId(null);

                WidgetQuery wQuery = new WidgetQuery();
                wQuery.whereRowId(widgetRowId);

                widgetRecord.update(context.getContentResolver(), wQuery);
                sourceCursor.close();
            } else {
                sourceCursor.moveToFirst();
                String sourceTitle = sourceCursor.getTitle();
                localRemoteViews.setTextViewText(R.id.cat_name, sourceTitle);
                sourceCursor.close();

                ArticleSelection articleQuery = new ArticleSelection();
                // Counts only articles of this source whose notified flag is false.
                articleQuery.whereNotified(false).and().whereSourceId(sourceId);
                ArticleProviderCursor articleCursor = new ArticleProviderCursor(articleQuery.query(accountName, context.getContentResolver(), new String[]{"count(*) as count"}));
                articleCursor.moveToFirst();
                localRemoteViews.setTextViewText(R.id.cat_count, String.valueOf(articleCursor.getInt(0)));
                articleCursor.close();
            }
        } else {
            bindDefaultViews(accountName, context, localRemoteViews);
        }
        localRemoteViews.setViewVisibility(R.id.cat_count, View.VISIBLE);

        List<AccountEntry> accounts = ExtensionManager.getInstance(context).getAccounts();
        // There is no break, so if several accounts share the name the last one sets the icon.
        // With no match the icon is left as it is.
        for (AccountEntry a: accounts) {
            if (a.accountName.equals(accountName)) {
                localRemoteViews.setImageViewBitmap(R.id.icon, DeviceUtils.decodeIcon(a.avatarUrl));
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every instance reuses one PendingIntent
        // that opens MainActivity.
        localRemoteViews.setOnClickPendingIntent(R.id.container, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        return localRemoteViews;
    }

    /**
     * Fallback binding: app name plus the count of not-notified articles for the account.
     */
    public void bindDefaultViews(String account, Context context, RemoteViews localRemoteViews) {
        localRemoteViews.setTextViewText(R.id.cat_name, context.getString(R.string.app_name));
        ArticleSelection articleQuery = new ArticleSelection();
        articleQuery.whereNotified(false);
        ArticleProviderCursor articleCursor = new ArticleProviderCursor(articleQuery.query(account, context.getContentResolver(), new String[]{"count(*) as count"}));
        articleCursor.moveToFirst();
        localRemoteViews.setTextViewText(R.id.cat_count, String.valueOf(articleCursor.getInt(0)));
        articleCursor.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast carrying "widget_ids_key" rebuilds only the listed widgets. Anything else
        // takes the default provider handling.
        if (intent.hasExtra("widget_ids_key")) {
            int[] ids = intent.getExtras().getIntArray("widget_ids_key");
            this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else {
            super.onReceive(context, intent);
        }
    }
}
