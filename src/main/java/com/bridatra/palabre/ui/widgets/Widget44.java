package com.bridatra.palabre.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.bridatra.palabre.R;
import com.bridatra.palabre.api.SyncStatus;
import com.bridatra.palabre.core.event.ExtensionLoadedEvent;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.provider.widgets.model.WidgetUpdater;
import com.bridatra.palabre.receiver.StartServiceReceiver;
import com.bridatra.palabre.ui.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.List;

/**
 * 4x4 widget listing articles from Widget44Service, with a refresh button, a progress indicator
 * and a subtitle "title (count)".
 */
public class Widget44 extends BaseWidgetProvider {

    private static final String TAG = Widget44.class.getSimpleName();

    @Override
    public RemoteViews buildRemoteViews(Context context, int appWidgetId, boolean appWidgetFirstCall) {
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


        ExtensionLoadedEvent event = EventBus.getDefault().getStickyEvent(ExtensionLoadedEvent.class);
        // Refreshing only when an event is present, its status is not STOP and progress is below
        // 100. With no event the widget shows as idle.
        boolean refreshing = event != null && event.getExtension() != SyncStatus.STOP && event.getId() != 100;
        if (refreshing) {
            remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.refresh, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.progress, View.GONE);
            remoteViews.setViewVisibility(R.id.refresh, View.VISIBLE);
        }
        // The refresh button asks StartServiceReceiver, which starts a refresh.
        remoteViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 0, new Intent(context, StartServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));

        WidgetQuery widgetQuery = new WidgetQuery();
        widgetQuery.whereAppWidgetIdIn(appWidgetId);
        WidgetCursor widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetContract.projection);
        if (widgetCursor.getCount() != 0) {
            widgetCursor.moveToFirst();

            //Check subtitle (category name or source name)
            Long categoryId = widgetCursor.getCategory();
            Long sourceId = widgetCursor.getSource();
            long widgetRowId = widgetCursor.getId();
            String accountName = widgetCursor.getAuthority();

            // Closed before the account check so the early return at 520 leaves no open cursor.
            // The else branch closes it on its own.
            widgetCursor.close();
            boolean accountExists = false;
            List<ExtensionRegistry.DataStoreItem> extensions = ExtensionRegistry.getInstance(context).getExtensions();
            for (ExtensionRegistry.DataStoreItem e : extensions) {
                if (e.contentAuthority.equals(accountName)) {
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
                CategorySelection categoryQuery = new CategorySelection();
                categoryQuery.whereId(categoryId);
                CategoryCursor categoryCursor = categoryQuery.query(accountName, context.getContentResolver(), new String[]{"category__title"});
                // The stored category is gone. Show the "All" count and clear only this row's
                // category id, matched by row id.
                if (categoryCursor.getCount() == 0) {
                    bindAllCount(context, remoteViews, accountName);

                    // Category not found: reset the widget's category id instead of deleting the widget row.
                    WidgetUpdater widgetRecord = new WidgetUpdater();
                    widgetRecord.setCategory(null);

                    WidgetQuery wQuery = new WidgetQuery();
                    wQuery.whereIdIn(widgetRowId);

                    widgetRecord.update(context.getContentResolver(), wQuery);
                    categoryCursor.close();
                } else {
                    categoryCursor.moveToFirst();

                    String categoryTitle = categoryCursor.getTitle();
                    categoryCursor.close();

                    ArticleQueryBuilder articleQuery = new ArticleQueryBuilder();
                    ArticleCursor articleCursor = articleQuery.queryFiltered(context, accountName, ArticleColumns.countProjection, "", String.valueOf(categoryId), String.valueOf(sourceId), null, false, new HashSet<Long>(), true);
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
                    WidgetUpdater widgetRecord = new WidgetUpdater();
                    widgetRecord.setSource(null);

                    WidgetQuery wQuery = new WidgetQuery();
                    wQuery.whereIdIn(widgetRowId);

                    widgetRecord.update(context.getContentResolver(), wQuery);
                    sourceCursor.close();
                } else {
                    sourceCursor.moveToFirst();

                    String sourceTitle = sourceCursor.getTitle();
                    sourceCursor.close();

                    ArticleSelection articleQuery = new ArticleSelection();
                    articleQuery.whereRead(false).and().whereSourceId(sourceId);
                    Cursor articleCursor = articleQuery.query(accountName, context.getContentResolver(), new String[]{"count(*) as count"});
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
        remoteViews.setOnClickPendingIntent(R.id.empty_view, PendingIntent.getActivity(context, appWidgetId, openAppWidget, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Subtitle for the whole account: "All" and the count of unread articles, or "(0)" when
     * no cursor is returned.
     */
    public void bindAllCount(Context context, RemoteViews remoteViews, String account) {
        ArticleSelection articleQuery = new ArticleSelection();
        articleQuery.whereRead(false);
        Cursor localCursor = articleQuery.query(account, context.getContentResolver(), new String[]{"count(*) as count"});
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
