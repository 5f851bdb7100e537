/*
 * Shared base for the app's widget providers: static helpers ask placed widgets to redraw, and
 * instance methods rebuild each widget's views and delete stored widget rows when widgets are
 * removed. Refreshes go out as ACTION_APPWIDGET_UPDATE broadcasts that carry ids under
 * "widget_ids_key". For the Widget44 and Widget42 classes, a data-changed notice on
 * R.id.stack_view is also sent, which makes the collection's factory run onDataSetChanged.
 */
package com.bridatra.palabre.ui.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bridatra.palabre.R;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;

/**
 * Base class for the app widget providers
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "a";
    
    /**
     * Every provider class that updateAllWidgets refreshes.
     */
    private static Class<?>[] WIDGET_CLASSES = new Class<?>[] {Widget44.class, Widget11.class, Widget42.class};
    
    /**
     * For each class in WIDGET_CLASSES, broadcasts one update holding all of its placed ids; a
     * class with no placed widgets still gets a broadcast with an empty array.
     */
    public static void updateAllWidgets(Context context) {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        for (Class<?> clazz : WIDGET_CLASSES) {
            int widgetIds[] = widgetManager.getAppWidgetIds(new ComponentName(context, clazz));
            Intent update = new Intent(context, clazz);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.putExtra("widget_ids_key", widgetIds);
            context.sendBroadcast(update);
            if(clazz == Widget44.class || clazz == Widget42.class) {
                AppWidgetManager container = AppWidgetManager.getInstance(context);
                container.notifyAppWidgetViewDataChanged(container.getAppWidgetIds(new ComponentName(context, clazz)), R.id.stack_view);
            }
        }
    }

    /**
     * The broadcast carries only the given id, but the stack_view data-changed notice still goes
     * to every placed instance of the class.
     */
    public static void notifyWidgetUpdated(Context context, int appWidgetId, Class<?> providerClass) {
        int[] ids = new int[] {appWidgetId};
        if(providerClass == Widget44.class || providerClass == Widget42.class) {
            AppWidgetManager container = AppWidgetManager.getInstance(context);
            container.notifyAppWidgetViewDataChanged(container.getAppWidgetIds(new ComponentName(context, providerClass)), R.id.stack_view);
        }
        Intent update = new Intent(context, providerClass);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra("widget_ids_key", ids);
        context.sendBroadcast(update);
    }

    /**
     * Same as notifyWidgetUpdated, except that the broadcast carries every placed id of the class.
     */
    public static void notifyWidgetClassUpdated(Context context, Class<?> providerClass) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
        if(providerClass == Widget44.class || providerClass == Widget42.class) {
            AppWidgetManager container = AppWidgetManager.getInstance(context);
            container.notifyAppWidgetViewDataChanged(container.getAppWidgetIds(new ComponentName(context, providerClass)), R.id.stack_view);
        }
        Intent update = new Intent(context, providerClass);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra("widget_ids_key", ids);
        context.sendBroadcast(update);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Builds one clause per removed id joined by or, so ids [3, 7] select widget 3 or widget
        // 7, then deletes those stored rows.
        WidgetQuery widgetQuery = new WidgetQuery();
        for (int i = 0; i < appWidgetIds.length; i++) {
            if(i > 0) widgetQuery.or();
            widgetQuery.whereAppWidgetIdIn(appWidgetIds[i]);
        }
        widgetQuery.delete(context.getContentResolver());
        super.onDeleted(context, appWidgetIds);
    }

    public abstract RemoteViews buildRemoteViews(Context context, int appWidgetId, boolean runService);

    /**
     * Builds and pushes the views one id at a time, passing runService as true for each.
     */
    public void updateWidgets(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews rv = this.buildRemoteViews(context, appWidgetIds[i], true);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }
    
}
