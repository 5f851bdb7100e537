/*
 * Opens the widgets SQLite database at schema version 4 and keeps a single static helper, which
 * getInstance hands out. getInstance picks a constructor by API level; from Honeycomb on, that
 * constructor gets a DefaultDatabaseErrorHandler. onCreate builds the keywords and widget tables
 * in their current form, onOpen turns on foreign keys for writable connections, and onUpgrade
 * hands the version step to WidgetsMigrations. The WidgetsMigrations hooks are called before and
 * after table creation and on every open.
 */
package com.bridatra.palabre.provider.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * The widgets database.
 */
public class WidgetsDatabase extends SQLiteOpenHelper {
    private static final String TAG = "a";

    private String databaseName = "palabre_widgets.db";
    private static WidgetsDatabase instance;

    private final Context context;
    private final WidgetsMigrations migrations;

    public static WidgetsDatabase getInstance(Context context) {
        return getInstance(context, "palabre_widgets.db");
    }

    public static WidgetsDatabase getInstance(Context context, String databaseName) {
        // Only one helper is cached. Asking for a different file name replaces it, so asking for
        // A, then B, then A again builds a new helper each time.
        if (instance == null || !instance.getDbName().equals(databaseName)) {
            // The application context is stored, so the cached helper does not hold on to the
            // activity or service context the caller passed in.
            instance = createInstance(context.getApplicationContext(), databaseName);
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WidgetsDatabase(Context context,  DatabaseErrorHandler handler, String databaseName) {
        // onUpgrade compares against version 4: files at versions 1 to 3 get the WidgetsMigrations
        // steps, and new files get the full schema from onCreate.
        super(context, databaseName, null, 4, handler);
        this.context = context;
        this.migrations = new WidgetsMigrations();
        this.databaseName = databaseName;
    }

    private WidgetsDatabase(Context context, String databaseName) {
        super(context, databaseName, null, 4);
        this.context = context;
        this.migrations = new WidgetsMigrations();
        this.databaseName = databaseName;
    }

    private void enableForeignKeys(SQLiteDatabase db) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            enableForeignKeysPragma(db);
        } else {
            enableForeignKeysApi16(db);
        }
    }

    private static WidgetsDatabase createInstance(Context context, String databaseName) {
        // The SQLiteOpenHelper constructor that takes a DatabaseErrorHandler exists only from
        // Honeycomb, so older devices use the legacy constructor.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return createLegacyInstance(context, databaseName);
        } else {
            return createInstanceWithHandler(context, databaseName);
        }
    }

    private void enableForeignKeysPragma(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    private static WidgetsDatabase createLegacyInstance(Context context, String databaseName) {
        return new WidgetsDatabase(context, databaseName);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private void enableForeignKeysApi16(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static WidgetsDatabase createInstanceWithHandler(Context context, String databaseName) {
        return new WidgetsDatabase(context, new DefaultDatabaseErrorHandler(), databaseName);
    }

    /**
     * getInstance calls this to decide whether the cached helper matches the requested file.
     */
    public String getDbName() {
        return databaseName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        migrations.beforeCreate(context, db);
        // Both tables are created with the columns the migrations add, appearance and show_images
        // included. Keep this in step with WidgetsMigrations so that new and upgraded files end up
        // with the same columns.
        String sqlKeywords = "CREATE TABLE IF NOT EXISTS keywords ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "term TEXT, "
                + "type INTEGER, "
                + "activated INTEGER "
                + " );";

        String sqlWidget = "CREATE TABLE IF NOT EXISTS widget ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "app_widget_id INTEGER, "
                + "type INTEGER, "
                + "category INTEGER, "
                + "source INTEGER, "
                + "current_article_id INTEGER, "
                + "total_count INTEGER, "
                + "authority TEXT, "
                + "color INTEGER, "
                + "theme TEXT, "
                + "title_transparency INTEGER, "
                + "bg_transparency INTEGER, "
                + "show_images INTEGER "
                + " );";
        db.execSQL(sqlKeywords);
        db.execSQL(sqlWidget);
        migrations.afterCreate(context, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // SQLite does not store the foreign key setting in the database file, so it must be
            // switched on again each time a writable connection opens.
            enableForeignKeys(db);
        }
        migrations.onOpen(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrations.onUpgrade(context, db, oldVersion, newVersion);
    }
}
