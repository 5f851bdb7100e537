/*
 * Applies, one by one, the schema changes that bring an older widgets database up to the current
 * version; the create and open hooks do nothing. WidgetsDatabase calls onUpgrade with the file's
 * old version, and calls the hooks around table creation and on open.
 */
package com.bridatra.palabre.provider.widgets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;

import com.bridatra.palabre.R;

/**
 * The widgets database migration manager.
 */
public class WidgetsMigrations {
    private static final String TAG = "b";

    public WidgetsMigrations() {
    }

    public void onOpen(Context context, SQLiteDatabase db) {
    }


    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when the old version is below its threshold, in order. A version 1 file
        // gets the keywords table, then the appearance columns, then show_images; a version 3 file
        // gets only show_images.
        if (oldVersion < 2)
            createKeywordsTable(db);
        if (oldVersion < 3) {
            addAppearanceColumns(context, db);
        }
        if (oldVersion < 4) {
            addShowImagesColumn(db);
        }
    }

    public void beforeCreate(Context context, SQLiteDatabase db) {
    }

    public void afterCreate(Context context, SQLiteDatabase db) {
    }


    private void createKeywordsTable(SQLiteDatabase db) {
        String sqlKeywords = "CREATE TABLE IF NOT EXISTS keywords ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "term TEXT, "
                + "type INTEGER, "
                + "activated INTEGER "
                + " );";

        db.execSQL(sqlKeywords);
    }

    private void addShowImagesColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE widget"
                + " add show_images INTEGER; ";
        db.execSQL(sql);
    }

    private void addAppearanceColumns(Context context, SQLiteDatabase db) {
        // The color default is read from the teal resource when the migration runs and written
        // into the column definition as a fixed integer, so existing rows take that value. The
        // other new columns get 255 for each transparency and an empty theme.
        String sql = "ALTER TABLE widget"
                + " add color INTEGER NOT NULL DEFAULT " + ContextCompat.getColor(context, R.color.teal) + "; ";
        db.execSQL(sql);

        sql = "ALTER TABLE widget"
                + " add theme TEXT NOT NULL DEFAULT ''; ";
        db.execSQL(sql);

        sql = "ALTER TABLE widget"
                + " add title_transparency INTEGER NOT NULL DEFAULT 255; ";
        db.execSQL(sql);
        sql = "ALTER TABLE widget"
                + " add bg_transparency INTEGER NOT NULL DEFAULT 255; ";
        db.execSQL(sql);
    }
}
