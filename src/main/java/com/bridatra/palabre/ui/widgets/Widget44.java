package com.bridatra.palabre.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatra.palabre.R;
import com.bridatra.palabre.article.ArticleContract;
import com.bridatra.palabre.data.article.ArticleCursor;
import com.bridatra.palabre.article.ArticleQuery;
import com.bridatra.palabre.extension.ExtensionEntry;
import com.bridatra.palabre.extension.ExtensionManager;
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
import com.bridatra.palabre.core.bus.RefreshStatusEvent;
import com.bridatra.palabre.service.RefreshService;
import com.bridatra.palabre.service.RefreshState;
import com.bridatra.palabre.ui.activity.MainActivity;

import java.util.HashSet;
import java.util.List;

/**
 * 4x4 widget listing articles from Widget44Service, with a refresh button, a progress indicator
 * and a subtitle "title (count)".
 */
public class Widget44 extends BaseWidgetProvider {

    private static final String TAG = Widget44.class.getSimpleName();

    @Override
    public RemoteViews buildViews(Context context, int appWidgetId, boolean appWidgetFirstCall) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x4);

        Intent adapterIntent = new Intent(context, Widget44Service.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Makes the adapter intent unique per widget id; extras alone do not distinguish intents.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));

        remoteViews.setRemoteAdapter(R.id.stack_view, adapterIntent);

        // Set the empty view to be displayed if the collection is empty.
        remoteViews.setEmptyView(R.id.stack_view, R.id.empty_view);

        // Item clicks open MainActivity; each item's fill-in intent is merged into this template.
        remoteViews.setPendingIntentTemplate(R.id.stack_view, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        remoteViews.setOnClickPendingIntent(R.id.topbar, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));


        RefreshStatusEvent event = de.a.a.c_2.a().a(RefreshStatusEvent.class);
        // Refreshing only when an event is present, its status is not STOP and progress is below
        // 100. With no event the widget shows as idle.
        boolean refreshing = event != null && event.getStatus() != RefreshState.STOP && event.getProgress() != 100;
        if (refreshing) {
            remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.refresh, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.progress, View.GONE);
            remoteViews.setViewVisibility(R.id.refresh, View.VISIBLE);
        }
        // The refresh button starts RefreshService directly.
        remoteViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, 0, new Intent(context, RefreshService.class), PendingIntent.FLAG_UPDATE_CURRENT));

        WidgetQuery widgetQuery = new WidgetQuery();
        widgetQuery.whereWidgetId(appWidgetId);
        WidgetCursor widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetColumns.PROJECTION);
        if (widgetCursor.getCount() != 0) {
            widgetCursor.moveToFirst();

            //Check subtitle (category name or source name)
            Long categoryId = widgetCursor.getCategoryId();
            Long sourceId = widgetCursor.getSourceId();
            long widgetRowId = widgetCursor.getRowId();
            String accountName = widgetCursor.getAccountName();

            // Closed before the account check so the early return at 520 leaves no open cursor.
            // The else branch closes it on its own.
            widgetCursor.close();
            boolean accountExists = false;
            List<ExtensionEntry> extensions = ExtensionManager.getInstance(context).getExtensions();
            for (ExtensionEntry e : extensions) {
                if (e.account.accountName.equals(accountName)) {
                    accountExists = true;
                    break;
                }
            }
            // An unknown account shows the ghost view and returns before any subtitle or count is
            // bound.
            if (!accountExists) {
                showGhostView(context, appWidgetId, remoteViews);
                return remoteViews;
            }

            // A category takes precedence over a source when both are set.
            if (categoryId != null) {
                CategoryQuery categoryQuery = new CategoryQuery();
                categoryQuery.whereId(categoryId);
                CategoryCursor categoryCursor = categoryQuery.query(accountName, context.getContentResolver(), new String[]{"category__title"});
                // The stored category is gone. Show the "All" count and clear only this row's
                // category id, matched by row id.
                if (categoryCursor.getCount() == 0) {
                    bindAllCount(context, remoteViews, accountName);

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
                    categoryCursor.close();

                    ArticleQuery articleQuery = new ArticleQuery();
                    ArticleCursor articleCursor = new ArticleCursor(articleQuery.searchArticles(context, accountName, ArticleContract.countProjection, "", String.valueOf(categoryId), String.valueOf(sourceId), null, false, new HashSet(), true));
                    articleCursor.moveToNext();
                    // For a category titled "Tech" with 12 articles this gives "Tech (12)".
                    remoteViews.setTextViewText(R.id.subtitle, formatSubtitle(categoryTitle, String.valueOf(articleCursor.getInt(0))));
                    articleCursor.close();
                }
            } else if (sourceId != null) {
                SourceSelection sourceQuery = new SourceSelection();
                sourceQuery.whereId(sourceId);
                SourceCursor sourceCursor = sourceQuery.query(accountName, context.getContentResolver(), new String[]{"source__title"});
                // The stored source is gone. Fall back to the "All" count and clear only the
                // source id.
                if (sourceCursor.getCount() == 0) {
                    bindAllCount(context, remoteViews, accountName);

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
                    sourceCursor.close();

                    ArticleSelection articleQuery = new ArticleSelection();
                    articleQuery.whereNotified(false).and().whereSourceId(sourceId);
                    ArticleProviderCursor articleCursor = new ArticleProviderCursor(articleQuery.query(accountName, context.getContentResolver(), new String[]{"count(*) as count"}));
                    articleCursor.moveToNext();
                    remoteViews.setTextViewText(R.id.subtitle, formatSubtitle(sourceTitle, String.valueOf(articleCursor.getInt(0))));
                    articleCursor.close();
                }
            } else {
                bindAllCount(context, remoteViews, accountName);
            }
            remoteViews.setViewVisibility(R.id.cat_count, View.VISIBLE);
        } else {
            widgetCursor.close();
            showGhostView(context, appWidgetId, remoteViews);
        }

        return remoteViews;
    }

    /**
     * Turns the empty view into a prompt that opens Widget44Activity for this widget id, marked as
     * coming from the ghost view.
     */
    public void showGhostView(Context context, int appWidgetId, RemoteViews remoteViews) {
        remoteViews.setTextViewText(R.id.widget_empty_text, context.getString(R.string.widget_ghost));
        remoteViews.setViewVisibility(R.id.widget_empty_image, View.GONE);
        //Open App Widget on click
        Intent openAppWidget = new Intent(context, Widget44Activity.class);
        openAppWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openAppWidget.putExtra("com.bridatra.palabre.ui.widgets.FROM_GHOST", true);
        remoteViews.setOnClickPendingIntent(R.id.empty_view, PendingIntent.getActivity(context, 0, openAppWidget, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Subtitle for the whole account: "All" and the count of not-notified articles, or "(0)" when
     * no cursor is returned.
     */
    public void bindAllCount(Context context, RemoteViews remoteViews, String account) {
        ArticleSelection articleQuery = new ArticleSelection();
        articleQuery.whereNotified(false);
        ArticleProviderCursor localCursor = new ArticleProviderCursor(articleQuery.query(account, context.getContentResolver(), new String[]{"count(*) as count"}));
        if (localCursor != null) {
            localCursor.moveToFirst();
            remoteViews.setTextViewText(R.id.subtitle, formatSubtitle(context.getString(R.string.all), String.valueOf(localCursor.getInt(0))));
            localCursor.close();
        } else {
            remoteViews.setTextViewText(R.id.subtitle, formatSubtitle(context.getString(R.string.all), "0"));
        }
    }

    /**
     * Formats as name, a space, then the count in parentheses, for example "All (5)".
     */
    private String formatSubtitle(String categoryName, String articleCount) {
        return new StringBuilder(categoryName).append(" (").append(articleCount).append(")").toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with "widget_ids_key" rebuilds just those widget ids. Other intents take the
        // default handling.
        if (intent.hasExtra("widget_ids_key")) {
            int[] ids = intent.getExtras().getIntArray("widget_ids_key");
            this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else {
            super.onReceive(context, intent);
        }
    }
}
