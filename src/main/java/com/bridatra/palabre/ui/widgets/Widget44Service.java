/*
 * Supplies the rows of a collection widget's list: the service hands the host one factory per
 * bound intent. The factory reads that widget's stored row for its category or source, data
 * authority, theme, opacity and image setting, then queries articles sorted by date. Each row
 * shows title, source, relative time, source icon and optionally the article image, with images
 * loaded synchronously through Glide, colored by the theme. Each row also carries a fill-in intent
 * holding the article's popular URI and MainActivity. The host calls onCreate first,
 * onDataSetChanged after BaseWidgetProvider reports changed data, then getCount, getViewAt and
 * getLoadingView, and onDestroy last, which closes the cursor.
 */
package com.bridatra.palabre.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.ImageUtils;
import com.bridatra.palabre.util.ShareIntents;
import com.bridatra.palabre.util.TimeFormatter;

import java.util.HashSet;
import java.util.concurrent.ExecutionException;

public class Widget44Service extends RemoteViewsService {

    private static final String LOG_TAG = "Widget44Service";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewFactory(getApplicationContext(), intent);
    }

    class WidgetViewFactory implements RemoteViewsFactory {

        private final Context context;
        private final int appWidgetId;
        /**
         * Current article query; it is null until a load succeeds and is replaced by each
         * successful loadItems.
         */
        ArticleCursor cursor;
        /**
         * "Dark" and "Amoled" select dark styles; any other value, including empty, gives a white
         * background.
         */
        private String theme;
        private boolean showImages;
        /**
         * Background alpha from 0 to 255; it stays 255 until a widget row sets it.
         */
        private Integer opacity = 255;
        /**
         * Image target size in pixels from dimension resources, truncated to int when loading.
         */
        private float imageWidth;
        private float imageHeight;

        public WidgetViewFactory(Context context, Intent intent) {
            this.context = context;
            // INVALID_APPWIDGET_ID matches no widget row, so loadItems returns early and the list
            // stays empty.
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        /**
         * Returns early and keeps the current cursor when the widget has no row or its authority
         * is not a registered extension; otherwise it replaces the cursor.
         */
        public void loadItems() {
            String authority;
            Long catId = null;
            Long sourceId = null;
            boolean newestFirst = true;
            final WidgetQuery noIdSelection = new WidgetQuery().whereAppWidgetIdIn(appWidgetId);
            WidgetCursor query = noIdSelection.query(context.getContentResolver(), WidgetContract.projection);
            if (query.getCount() == 0) {
                query.close();
                return;
            }
            query.moveToFirst();
            catId = query.getCategory();
            sourceId = query.getSource();
            authority = query.getAuthority();
            theme = query.getTheme();
            if(theme == null) theme = "";
            opacity = query.getBgTransparency();
            if(opacity == null) opacity = 255;
            Boolean si = query.getShowImages();
            showImages = si == null ? true : si;
            // An empty stored authority means the app's own content provider.
            if (TextUtils.isEmpty(authority)) {
                authority = PalabreContentProvider.authority;
            }
            // Only load articles when the widget's provider is still registered
            boolean authValid = false;
            Iterable<ExtensionRegistry.DataStoreItem> providers = ExtensionRegistry.getInstance(context).getExtensions();
            for (ExtensionRegistry.DataStoreItem item : providers) {
                if (item.contentAuthority.equals(authority)) {
                    authValid = true;
                    break;
                }
            }
            if(!authValid) {
                query.close();
                return;
            }
            query.close();
            // Sort order comes from the most specific selection: the source's newest-first flag,
            // else the category's when catId is positive, else the all_newest_first preference
            // (default true); a missing source or category row keeps newest first.
            if (sourceId != null) {
                final SourceSelection sourceSelection = new SourceSelection();
                sourceSelection.whereId(sourceId);
                final SourceCursor source = new SourceCursor(context.getContentResolver().query(ArticleColumns.buildUri(authority, "source"), new String[]{"source__newest_first"}, sourceSelection.getSelection(), sourceSelection.getSelectionArgs(), ""));
                if (source.getCount() > 0) {
                    source.moveToFirst();
                    newestFirst = source.isNewestFirst();
                }
                source.close();
            } else if (catId != null && catId > 0) {
                final CategorySelection categorySelection = new CategorySelection();
                categorySelection.whereId(catId);
                final CategoryCursor category = new CategoryCursor(context.getContentResolver().query(ArticleColumns.buildUri(authority, "category"), new String[]{"category__newest_first"}, categorySelection.getSelection(), categorySelection.getSelectionArgs(), ""));
                if (category.getCount() > 0) {
                    category.moveToFirst();
                    newestFirst = category.isNewestFirst();
                }
                category.close();
            } else {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                newestFirst = pref.getBoolean("all_newest_first", true);
            }
            // For example, newestFirst true gives dateColumn followed by DESC, and false gives
            // ASC.
            final String selectionOrder = !newestFirst ? " ASC" : " DESC";
            ArticleQueryBuilder articleQuery = new ArticleQueryBuilder();
            String order = ArticleColumns.dateColumn + " " + selectionOrder;
            ArticleCursor previous = cursor;
            // String.valueOf turns a null category or source id into the text "null" for the
            // filter.
            cursor = new ArticleCursor(articleQuery.queryFiltered(context, authority, ArticleColumns.cardProjection, order, String.valueOf(catId), String.valueOf(sourceId), null, false, new HashSet<>(), true));
            // The old cursor is closed only after the field already points at the new one.
            if (previous != null) {
                previous.close();
            }
        }

        @Override
        public void onCreate() {
            // Sizes are read before the first load because getViewAt uses them for every image.
            imageWidth = getResources().getDimension(R.dimen.widget44_image_width);
            imageHeight = getResources().getDimension(R.dimen.widget44_image_height);
            loadItems();
        }

        @Override
        public void onDataSetChanged() {
            // Reload on a separate thread and wait for it to finish
            Thread update = new Thread() {
                @Override
                public void run() {
                    loadItems();
                }
            };
            update.start();
            try {
                update.join();
            } catch (InterruptedException e) {

            }
        }

        @Override
        public void onDestroy() {
            // Nulling the field makes getCount report 0 afterwards.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv;
            // A position at or past the row count, for example position 10 with 10 rows, gets the
            // nothing-to-display layout, the second of the two view types.
            if(cursor.getCount() <= position) {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_nothing_to_display);
            } else {
                cursor.moveToPosition(position);
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_4x4_item);
                // For example, opacity 128 with "Amoled" gives argb(128, 0, 0, 0),
                // half-transparent black; both dark themes also make the title and source white
                // and the time grey, while the default keeps the layout's text colors.
                switch (theme) {
                    case "Dark":
                        Integer color = ContextCompat.getColor(context, R.color.card_background);
                        rv.setInt(R.id.content, "setBackgroundColor", Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color)));
                        rv.setTextColor(R.id.title, ContextCompat.getColor(context, R.color.white));
                        rv.setTextColor(R.id.source, ContextCompat.getColor(context, R.color.white));
                        rv.setTextColor(R.id.time, ContextCompat.getColor(context, R.color.grey_bd));
                        break;
                    case "Amoled":
                        rv.setInt(R.id.content, "setBackgroundColor", Color.argb(opacity, 0, 0, 0));
                        rv.setTextColor(R.id.title, ContextCompat.getColor(context, R.color.white));
                        rv.setTextColor(R.id.source, ContextCompat.getColor(context, R.color.white));
                        rv.setTextColor(R.id.time, ContextCompat.getColor(context, R.color.grey_bd));
                        break;
                    default:
                        rv.setInt(R.id.content, "setBackgroundColor", Color.argb(opacity, 255, 255, 255));
                        break;
                }
                // An empty title leaves the layout's text; any other title is parsed as HTML.
                if (!TextUtils.isEmpty(cursor.getTitle())) {
                    rv.setTextViewText(R.id.title, Html.fromHtml(cursor.getTitle()));
                }
                rv.setTextViewText(R.id.source, cursor.getSourceTitle());
                if (cursor.getDate() != null) {
                    rv.setTextViewText(R.id.time, TimeFormatter.formatTimeAgo(cursor.getDate().getTime(), context));
                }
                String sourceIcon = cursor.getSourceIconUrl();
                String image = ImageUtils.getCachedImageUri(context, cursor.getImage());

                // Starts with the image shown and the no-wifi icon hidden; the branches below hide
                // one of them as needed.
                rv.setViewVisibility(R.id.image, View.VISIBLE);
                rv.setViewVisibility(R.id.image_no_wifi, View.GONE);

                if (showImages && !TextUtils.isEmpty(image)) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    // With the wifi-only preference on and no wifi, a remote image is replaced by
                    // the no-wifi icon, while a cached local URI starting with "file" still loads.
                    if (prefs.getBoolean(PrefKeys.IMAGES_ONLY_ON_WIFI_KEY, false) && !PalabreApplication.isWifiConnected(context) && !image.startsWith("file")) {
                        rv.setImageViewResource(R.id.image_no_wifi, R.drawable.ic_no_wifi);

                        rv.setViewVisibility(R.id.image, View.GONE);
                        rv.setViewVisibility(R.id.image_no_wifi, View.VISIBLE);
                    } else {
                        try {
                            // get() blocks until the bitmap is decoded at the widget image size; a
                            // failed load hides the image instead of failing the row.
                            rv.setImageViewBitmap(R.id.image, Glide.with(context).load(image).asBitmap().into((int) imageWidth, (int) imageHeight).get());
                            rv.setViewVisibility(R.id.image, View.VISIBLE);
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            rv.setViewVisibility(R.id.image, View.GONE);
                        }
                    }
                } else {
                    rv.setViewVisibility(R.id.image, View.GONE);
                }

                try {
                    // Integer.MIN_VALUE for both sizes asks Glide for the icon at its original
                    // size; on failure the row just has no icon.
                    rv.setImageViewBitmap(R.id.source_image, Glide.with(context).load(sourceIcon).asBitmap().into(Integer.MIN_VALUE, Integer.MIN_VALUE).get());
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }

                Intent intent = null;
                // If the cursor can no longer read the row's id, the items are reloaded and this
                // row's fill-in intent is left without data or component.
                try {
                    intent = new Intent();
                    intent.setData(ShareIntents.getPopularUri(String.valueOf(cursor.getId())));
                    intent.setComponent(new ComponentName(context, MainActivity.class));
                } catch (CursorIndexOutOfBoundsException e) {
                    loadItems();
                }
                // The fill-in intent is merged into the pending intent template of the widget's
                // collection when this row is clicked.
                rv.setOnClickFillInIntent(R.id.content, intent);
            }

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_loading_view);
            // The loading view can be requested before any load has set theme, so null is treated
            // as the default white style.
            if(theme == null) theme = "";
            switch(theme) {
                case "Dark":
                    Integer color = ContextCompat.getColor(context, R.color.card_background);
                    rv.setInt(R.id.content, "setBackgroundColor", Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color)));
                    break;
                case "Amoled":
                    rv.setInt(R.id.content, "setBackgroundColor", Color.argb(opacity, 0, 0, 0));
                    break;
                default:
                    rv.setInt(R.id.content, "setBackgroundColor", Color.argb(opacity, 255, 255, 255));
                    break;
            }

            return rv;
        }

        @Override
        public int getViewTypeCount() {
            // getViewAt returns one of two layouts: the article item or nothing-to-display.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change whenever the list reloads; for that reason
            // hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

    }
}
