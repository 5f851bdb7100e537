/*
 * Drives a larger collection widget. buildRemoteViews binds a stack view to Widget42Service and
 * sets click templates and next and previous buttons that broadcast back to this provider. It
 * shows a ghost prompt when the widget has no stored row or its authority matches no registered
 * extension. onReceive handles forced updates and stack navigation, which it applies as a partial
 * update to the widget id encoded in the data URI. It also handles item clicks whose data host is
 * "share" or "open". Sharing proceeds through Glide loads, first the source icon and then the
 * article image, toward sendShareImage, which draws the share card, closes the cursor and starts
 * the send.
 */
package com.bridatra.palabre.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bridatra.palabre.R;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.ImageUtils;

import java.util.List;

public class Widget42 extends BaseWidgetProvider {

    private static final String TAG = Widget42.class.getSimpleName();

    @Override
    public RemoteViews buildRemoteViews(Context context, int appWidgetId, boolean appWidgetFirstCall) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);

        Intent adapterIntent = new Intent(context, Widget42Service.class);
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when intents are compared, so the intent's own URI form, which
        // includes the widget id, is stored as data to keep each widget's adapter intent distinct.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));

        remoteViews.setRemoteAdapter(R.id.stack_view, adapterIntent);

        // Set the empty view to be displayed if the collection is empty.
        remoteViews.setEmptyView(R.id.stack_view, R.id.empty_view);

        remoteViews.setOnClickPendingIntent(R.id.empty_view, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        Intent articleClickIntent = new Intent();
        articleClickIntent.setPackage(context.getPackageName());
        articleClickIntent.setAction("com.bridatra.palabre.ACTION_WIDGET_CLICK");
        // Template for item clicks. onReceive expects each item's fill-in data to have host
        // "share" or "open" and the article id as its last path segment.
        remoteViews.setPendingIntentTemplate(R.id.stack_view, PendingIntent.getBroadcast(context, 0, articleClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        //Next article
        Intent nextArticleIntent = new Intent();
        nextArticleIntent.setPackage(context.getPackageName());
        nextArticleIntent.setAction("com.bridatra.palabre.ACTION_WIDGET_NEXT");
        // The widget id sits in the data URI so that onReceive can read it back and each widget's
        // PendingIntent stays distinct; next and previous share the same data but differ in
        // action.
        nextArticleIntent.setData(Uri.parse("palabrewidget://navigate/" + appWidgetId));
        remoteViews.setOnClickPendingIntent(R.id.widget_next, PendingIntent.getBroadcast(context, 0, nextArticleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        //Previous article
        Intent previousArticleIntent = new Intent();
        previousArticleIntent.setPackage(context.getPackageName());
        previousArticleIntent.setAction("com.bridatra.palabre.ACTION_WIDGET_PREVIOUS");
        previousArticleIntent.setData(Uri.parse("palabrewidget://navigate/" + appWidgetId));
        remoteViews.setOnClickPendingIntent(R.id.widget_previous, PendingIntent.getBroadcast(context, 0, previousArticleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        //Check if the widget has registered account.
        WidgetQuery widgetQuery = new WidgetQuery();
        widgetQuery.whereAppWidgetIdIn(appWidgetId);
        WidgetCursor widgetCursor = widgetQuery.query(context.getContentResolver(), WidgetContract.projection);
        // Zero rows means this widget id was never configured, so the ghost view is shown.
        if (widgetCursor.getCount() != 0) {
            widgetCursor.moveToFirst();
            //Check if the account still exists. Otherwise display ghost view.
            String accountName = widgetCursor.getAuthority();
            boolean accountExists = false;
            List<ExtensionRegistry.DataStoreItem> extensions = ExtensionRegistry.getInstance(context).getExtensions();
            for (ExtensionRegistry.DataStoreItem e : extensions) {
                // Unlike Widget11, there is no fallback authority here: a null or unknown stored
                // authority matches no extension and leads to the ghost view.
                if (e.contentAuthority.equals(accountName)) {
                    accountExists = true;
                    break;
                }
            }
            if (!accountExists) {
                showGhostView(context, appWidgetId, remoteViews);
            }
        } else {
            showGhostView(context, appWidgetId, remoteViews);
        }

        // Closed on both branches, whether or not a row was read.
        widgetCursor.close();
        return remoteViews;
    }

    /**
     * Replaces the empty-state text, hides its image and routes the empty view's click to
     * Widget42Activity with FROM_GHOST set. The request code is the widget id, so each widget
     * keeps its own PendingIntent, and this click replaces the MainActivity one set earlier.
     */
    private void showGhostView(Context context, int appWidgetId, RemoteViews remoteViews) {
        remoteViews.setTextViewText(R.id.widget_empty_text, context.getString(R.string.widget_ghost));
        remoteViews.setViewVisibility(R.id.widget_empty_image, View.GONE);
        //Open App Widget on click
        Intent openAppWidget = new Intent(context, Widget42Activity.class);
        openAppWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openAppWidget.putExtra("com.bridatra.palabre.ui.widgets.FROM_GHOST", true);
        remoteViews.setOnClickPendingIntent(R.id.empty_view, PendingIntent.getActivity(context, appWidgetId, openAppWidget, PendingIntent.FLAG_UPDATE_CURRENT));
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("widget_ids_key")) {
            int[] ids = intent.getExtras().getIntArray("widget_ids_key");
            this.onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else if (intent.getAction().equals("com.bridatra.palabre.ACTION_WIDGET_NEXT") || intent.getAction().equals("com.bridatra.palabre.ACTION_WIDGET_PREVIOUS")) {
            // A fresh RemoteViews holds only the navigation action; partiallyUpdateAppWidget
            // applies just that action without rebuilding the rest of the widget.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
            if (intent.getAction().equals("com.bridatra.palabre.ACTION_WIDGET_NEXT")) {
                remoteViews.showNext(R.id.stack_view);
            } else {
                remoteViews.showPrevious(R.id.stack_view);
            }

            Uri intentData = intent.getData();
            String scheme = intentData.getLastPathSegment();
            int appWidgetIdToUpdate = Integer.parseInt(scheme);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIdToUpdate, remoteViews);
        } else if (intent.getAction().equals("com.bridatra.palabre.ACTION_WIDGET_CLICK")) {
            Uri intentData = intent.getData();
            String host = intentData.getHost();
            // For both hosts the article id is the last path segment, parsed as a long below.
            String articleId = intentData.getLastPathSegment();
            if (host.equals("share")) {
                ArticleQueryBuilder articleQuery = new ArticleQueryBuilder();
                ArticleCursor articleCursor = articleQuery.queryById(null, context, ArticleColumns.linkProjection, Long.parseLong(articleId));
                // The cursor stays open while the image loads run and is closed in sendShareImage.
                articleCursor.moveToFirst();
                Intent shareUrlIntent = new Intent();
                shareUrlIntent.setAction(Intent.ACTION_SEND);
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                shareUrlIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_with_text, articleCursor.getTitle(), articleCursor.getSourceTitle()));

                if (!TextUtils.isEmpty(articleCursor.getSourceIconUrl())) {
                    // The source icon is loaded as a bitmap, and both listener objects receive
                    // this provider, the cursor and the share intent; with no icon URL,
                    // shareWithImage runs at once with a null icon.
                    Glide.with(context)
                            .load(articleCursor.getSourceIconUrl())
                            .asBitmap()
                            .listener(new ShareImageReadyListener(Widget42.this, context, articleCursor, shareUrlIntent))
                            .into(new ShareImageFailedListener(this, context, articleCursor, shareUrlIntent));
                } else {
                    shareWithImage(context, articleCursor, shareUrlIntent, null);
                }
            } else if (host.equals("open")) {
                Intent i = MainActivity.createOpenIntent(context, Long.parseLong(articleId));
                // Starting an activity from a broadcast receiver's context needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Loads the article image as a bitmap when there is an image URL, passing along the icon
     * bitmap, which may be null; otherwise it goes straight to sendShareImage with no image.
     */
    public void shareWithImage(Context context, ArticleCursor articleCursor, Intent shareUrlIntent, Bitmap sourceIconBitmap) {
        if (!TextUtils.isEmpty(articleCursor.getImage())) {
            Glide.with(context)
                    .load(articleCursor.getImage())
                    .asBitmap()
                    .listener(new ImageLoadSuccessListener(Widget42.this, shareUrlIntent, context, articleCursor, sourceIconBitmap))
                    .into(new ImageLoadFailedListener(Widget42.this, shareUrlIntent, context, articleCursor, sourceIconBitmap));
        } else {
            sendShareImage(context, articleCursor, shareUrlIntent, sourceIconBitmap, null);
        }
    }

    /**
     * Builds the share card (with the article image when there is one) and starts the share.
     */
    void sendShareImage(Context context, ArticleCursor articleCursor, Intent shareUrlIntent, Bitmap sourceIconBitmap, Bitmap image) {
        // Either bitmap may be null on these paths; the title and source title are read before the
        // cursor is closed on the next line.
        Uri pictureUri = ImageUtils.createShareImage(context, articleCursor.getTitle(), sourceIconBitmap, image, articleCursor.getSourceTitle());
        articleCursor.close();
        shareUrlIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
        shareUrlIntent.setType("*/*");
        shareUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareUrlIntent);
    }
}
