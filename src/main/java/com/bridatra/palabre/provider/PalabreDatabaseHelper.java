/*
 * Opens palabre.db as a process-wide singleton and connects SQLiteOpenHelper's lifecycle to
 * DatabaseUpgrader. A new database gets its tables in their current layout directly in onCreate,
 * while an older one is passed to the upgrader's steps in onUpgrade. onOpen switches on foreign
 * key enforcement for writable connections, choosing the API by platform level, so the cascading
 * deletes declared on article and source_category apply during normal use.
 */
package com.bridatra.palabre.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class PalabreDatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = "b";

    private final Context context;
    private final DatabaseUpgrader upgrader;

    /**
     * Starts as palabre.db, and the constructors overwrite it with the name the helper was opened
     * for. getInstance compares it to decide whether to reuse the singleton.
     */
    private String dbName = "palabre.db";

    // singleton
    private static PalabreDatabaseHelper instance;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a matching
     * oldVersion < 18 step in DatabaseUpgrader and the onCreate schema need to change along with
     * it.
     */
    private final static int DATABASE_VERSION = 17;

    /**
     * This constructor takes an error handler, which the super constructor accepts from API 11;
     * createHelper picks it only on those levels.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private  PalabreDatabaseHelper(final Context context, final DatabaseErrorHandler errorHandler, String dbName) {
        super(context, dbName, null, DATABASE_VERSION, errorHandler);
        this.context =  context;
        this.upgrader = new DatabaseUpgrader();
        this.dbName=dbName;
    }

    private PalabreDatabaseHelper(final Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
        this.context =  context;
        this.upgrader = new DatabaseUpgrader();
        this.dbName=dbName;
    }

    public static PalabreDatabaseHelper getInstance(Context context) {
        return getInstance(context,"palabre.db");
    }

    /**
     * Reuses the singleton while the requested name matches; a different name builds a new helper
     * and replaces it, so alternating names reopen each time. Only the application context is
     * passed on, so the helper keeps no reference to a shorter-lived context.
     */
    public static PalabreDatabaseHelper getInstance(Context context, String dbName) {
        if(instance==null || !instance.getDbName().equals(dbName))
            instance = createHelper(context.getApplicationContext(), dbName);
        return instance;
    }

    private void enableForeignKeys(final SQLiteDatabase db)
    {
        if(android.os.Build.VERSION.SDK_INT < 16)
            enableForeignKeysPragma(db);
        else
            enableForeignKeysApi16(db);
    }

    private static PalabreDatabaseHelper createHelper(final Context context, String dbName)
    {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                createLegacyHelper(context, dbName) : createHelperWithErrorHandler(context, dbName);
    }

    private void enableForeignKeysPragma(final SQLiteDatabase db)
    {
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    private static PalabreDatabaseHelper createLegacyHelper(final Context context, String dbName)
    {
        return new PalabreDatabaseHelper(context, dbName);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableForeignKeysApi16(final SQLiteDatabase db)
    {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static PalabreDatabaseHelper createHelperWithErrorHandler(final Context context, String dbName)
    {
        // DefaultDatabaseErrorHandler deletes the database file when corruption is reported, after
        // which the next open recreates it through onCreate.
        return new PalabreDatabaseHelper(context, new DefaultDatabaseErrorHandler(), dbName);
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * Called when the file has no stored version. The tables are created in their final layout, so
     * no upgrade step runs for a new database. article is declared before source, which SQLite
     * accepts because foreign key targets are checked only when rows change. category.order_index
     * is NOT NULL without a default here, so inserts into a fresh database must set it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        upgrader.onPreCreate(context, db);
        db.execSQL("CREATE TABLE IF NOT EXISTS article ( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, summary TEXT, content TEXT, full_content TEXT, date INTEGER, link_url TEXT, feedly_id TEXT, author TEXT, image TEXT, note INTEGER, read INTEGER DEFAULT 0, saved INTEGER DEFAULT 0, offline INTEGER DEFAULT 0, source_id INTEGER NOT NULL , CONSTRAINT fk_source foreign key (source_id) references source (_id) on delete cascade );");
        db.execSQL("CREATE TABLE IF NOT EXISTS category ( _id INTEGER PRIMARY KEY AUTOINCREMENT, category__title TEXT, category__feedly_id TEXT, category__newest_first INTEGER NOT NULL DEFAULT 1, category_notification INTEGER NOT NULL DEFAULT 0, category_last_unread INTEGER NOT NULL DEFAULT 0, order_index INTEGER NOT NULL, feedly_continuation TEXT, category_auto_mark_as_read INTEGER NOT NULL DEFAULT 0, category_auto_readability INTEGER NOT NULL DEFAULT 0, category_hide_cover INTEGER NOT NULL DEFAULT 0  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS source ( _id INTEGER PRIMARY KEY AUTOINCREMENT, source__title TEXT, url TEXT, data_url TEXT, source__newest_first INTEGER DEFAULT 1, icon_url TEXT, source__feedly_id TEXT, source_notification INTEGER NOT NULL DEFAULT 0, source_last_unread INTEGER NOT NULL DEFAULT 0, source_auto_mark_as_read INTEGER NOT NULL DEFAULT 0, source_auto_readability INTEGER NOT NULL DEFAULT 0, source_hide_cover INTEGER NOT NULL DEFAULT 0  );");
        db.execSQL("CREATE TABLE IF NOT EXISTS source_category ( _id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, category_id INTEGER NOT NULL , CONSTRAINT fk_source_id FOREIGN KEY (source_id) REFERENCES source (_id) ON DELETE CASCADE, CONSTRAINT fk_category_id FOREIGN KEY (category_id) REFERENCES category (_id) ON DELETE CASCADE, CONSTRAINT unique_name UNIQUE (source_id, category_id) ON CONFLICT REPLACE );");
        upgrader.onPostCreate(context, db);
    }

    /**
     * SQLiteOpenHelper calls onOpen after onCreate or onUpgrade, so this helper has not yet
     * enabled enforcement while upgrade steps drop and copy tables. Read-only connections skip the
     * switch.
     */
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        if(!db.isReadOnly()) enableForeignKeys(db);
        upgrader.onOpen(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgrader.onUpgrade(context, db, oldVersion, newVersion);
    }

}
