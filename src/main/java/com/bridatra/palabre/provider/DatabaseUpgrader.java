/*
 * Brings an existing palabre.db schema forward to the current version, one step per version
 * boundary. onUpgrade checks oldVersion against each threshold in ascending order and runs every
 * step above it, so a version-1 database passes through all of them while a version-16 one only
 * gains the hide-cover columns. Later steps rely on columns and tables that earlier steps leave
 * behind, so the order of the if blocks matters. Structural changes use a create, copy, drop and
 * rename sequence, and plain additions use ALTER TABLE ADD. The remaining hooks are called by the
 * database helper and have empty bodies.
 */
package com.bridatra.palabre.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseUpgrader {
    private static final String logTag = "c";

    /**
     * Copies source and category into new tables whose columns carry a table prefix (title becomes
     * source__title or category__title, and newest_first and feedly_id change the same way),
     * keeping the _id values, then drops the old table and renames the copy into its place. The
     * SELECT lists the older unprefixed names, so it depends on the newest_first columns added by
     * the version-2 step.
     */
    private void rebuildSourceAndCategory(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS source2 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, source__title TEXT, url TEXT, data_url TEXT, source__newest_first INTEGER DEFAULT '1', icon_url TEXT, source__feedly_id TEXT  );");
        db.execSQL("INSERT INTO source2 (_id,source__title,url,data_url,source__newest_first,icon_url,source__feedly_id)   SELECT _id, title, url, data_url, newest_first, icon_url, feedly_id FROM source;");
        db.execSQL("DROP TABLE source;");
        db.execSQL("ALTER TABLE source2 RENAME TO source;");

        db.execSQL("CREATE TABLE IF NOT EXISTS category2 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, category__title TEXT, category__feedly_id TEXT, category__newest_first INTEGER NOT NULL DEFAULT '1', feedly_continuation TEXT  );");
        db.execSQL("INSERT INTO category2 (_id,category__title,category__feedly_id,category__newest_first,feedly_continuation)   SELECT _id, title, feedly_id, newest_first, feedly_continuation FROM category;");
        db.execSQL("DROP TABLE category;");
        db.execSQL("ALTER TABLE category2 RENAME TO category;");
    }

    /**
     * Adds order_index and seeds it from each row's _id, so existing categories keep their id
     * order: the category with _id 7 gets order_index 7. Rows inserted later receive 0 unless the
     * caller sets a value.
     */
    private void addOrderIndex(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE category add order_index INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("UPDATE category SET order_index=_id;");
    }

    /**
     * Adds a notification flag and a last-unread counter for each category and each source, all
     * starting at 0 for existing rows.
     */
    private void addNotificationColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE category add category_notification INTEGER NOT NULL DEFAULT 0; ");
        db.execSQL("ALTER TABLE category add category_last_unread INTEGER NOT NULL DEFAULT 0; ");
        db.execSQL("ALTER TABLE source add source_notification INTEGER NOT NULL DEFAULT 0; ");
        db.execSQL("ALTER TABLE source add source_last_unread INTEGER NOT NULL DEFAULT 0; ");
    }

    /**
     * Moves thumbnail data onto the article row. The url text of each thumbnail row is split on
     * whitespace, and only the first piece is written to the new image column of the article whose
     * _id equals article_id, so "a.jpg b.jpg" stores "a.jpg". The thumbnail table is dropped
     * afterwards, and this step must run before the article rebuild, which copies image.
     */
    private void migrateThumbnailsToArticleImage(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE article add image TEXT;");
        String[] columns = {"article_id", "url"};
        Cursor c = db.query("thumbnail", columns, null, null, null, null, null);
        while (c.moveToNext()) {
            String thumbnails = c.getString(1);
            String[] thumbList = thumbnails.split("\\s+");
            if (thumbList.length > 0) {
                db.execSQL("UPDATE article SET image=? WHERE _id=?", new Object[]{thumbList[0], c.getLong(0)});
            }
        }
        // Closing the cursor here ends the read on thumbnail before that table is dropped.
        c.close();
        db.execSQL("DROP TABLE thumbnail;");
    }

    private void dropKeywordTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE article_keyword;");
        db.execSQL("DROP TABLE keyword;");
    }

    /**
     * Recreates article with a foreign key from source_id to source._id using ON DELETE CASCADE,
     * which ALTER TABLE cannot add to an existing table. Rows keep their _id values. full_content
     * and offline are not copied because the version-11 and version-12 steps add them afterwards.
     */
    private void rebuildArticleTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS article2 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, summary TEXT, content TEXT, date INTEGER, link_url TEXT, feedly_id TEXT, author TEXT, image TEXT, note INTEGER, read INTEGER DEFAULT 0, saved INTEGER DEFAULT 0, source_id INTEGER NOT NULL , CONSTRAINT fk_source foreign key (source_id) references source (_id) on delete cascade );");
        db.execSQL("INSERT INTO article2 (_id, title , summary , content , date , link_url , feedly_id , author , image , note , read , saved , source_id  )   SELECT _id, title , summary , content , date , link_url , feedly_id , author , image , note , read , saved , source_id   FROM article;");
        db.execSQL("DROP TABLE article;");
        db.execSQL("ALTER TABLE article2 RENAME TO article;");
    }

    private void addFullContentColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE article add full_content TEXT;");
    }

    private void addOfflineColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE article add offline INTEGER DEFAULT 0;");
    }

    /**
     * IF NOT EXISTS lets this step pass when a widget table is already present.
     */
    private void createWidgetTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS widget ( _ID INTEGER PRIMARY KEY AUTOINCREMENT, app_widget_id INTEGER, type INTEGER, category INTEGER, source INTEGER, current_article_id INTEGER, total_count INTEGER  );");
    }

    /**
     * Rebuilds source_category with cascading foreign keys to source and category and a UNIQUE
     * (source_id, category_id) rule with ON CONFLICT REPLACE. During the copy, a repeated pair
     * replaces the earlier row. For example, rows (_id 1, source 5, category 2) and (_id 4, source
     * 5, category 2) leave only the one inserted second.
     */
    private void rebuildSourceCategoryTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS source_category2 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, category_id INTEGER NOT NULL , CONSTRAINT fk_source_id FOREIGN KEY (source_id) REFERENCES source (_id) ON DELETE CASCADE, CONSTRAINT fk_category_id FOREIGN KEY (category_id) REFERENCES category (_id) ON DELETE CASCADE, CONSTRAINT unique_name UNIQUE (source_id, category_id) ON CONFLICT REPLACE );");
        db.execSQL("INSERT INTO source_category2 (_id, source_id , category_id )   SELECT _id, source_id , category_id   FROM source_category;");
        db.execSQL("DROP TABLE source_category;");
        db.execSQL("ALTER TABLE source_category2 RENAME TO source_category;");
    }

    private void addAutoMarkAsReadColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE category add category_auto_mark_as_read INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE source add source_auto_mark_as_read INTEGER NOT NULL DEFAULT 0;");
    }

    private void addAutoReadabilityColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE category add category_auto_readability INTEGER NOT NULL DEFAULT 0 ;");
        db.execSQL("ALTER TABLE source add source_auto_readability INTEGER NOT NULL DEFAULT 0 ;");
    }

    /**
     * Like the auto-mark-as-read and auto-readability steps, this adds a matching per-category and
     * per-source column, NOT NULL DEFAULT 0, so existing rows start at 0.
     */
    private void addHideCoverColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE category add category_hide_cover INTEGER NOT NULL DEFAULT 0 ;");
        db.execSQL("ALTER TABLE source add source_hide_cover INTEGER NOT NULL DEFAULT 0 ;");
    }

    /**
     * The helper calls this on every open, after it enables foreign keys on writable connections;
     * the body is empty.
     */
    public void onOpen(Context context, SQLiteDatabase db) {

    }

    /**
     * Runs inside the transaction SQLiteOpenHelper opens for an upgrade, so a failing statement
     * rolls back every step and leaves the stored version unchanged. The steps that run depend on
     * oldVersion alone.
     */
    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE source add newest_first INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE category add newest_first INTEGER DEFAULT 1;");
        }
        // Rebuilds source with the column set title, url, data_url, newest_first, icon_url and
        // feedly_id, copying every row together with its _id.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS source2 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, data_url TEXT, newest_first INTEGER DEFAULT '1', icon_url TEXT, feedly_id TEXT  );");
            db.execSQL("INSERT INTO source2 (_id, title, url, data_url, newest_first, icon_url, feedly_id)   SELECT _id, title, url, data_url, newest_first, icon_url, feedly_id FROM source;");
            db.execSQL("DROP TABLE source;");
            db.execSQL("ALTER TABLE source2 RENAME TO source;");
        }
        // No step is keyed on version 4, so databases at version 3 or 4 both start here.
        if (oldVersion < 5){
            rebuildSourceAndCategory(db);
        }
        if (oldVersion < 6) {
            addOrderIndex(db);
        }
        if (oldVersion < 7) {
            addNotificationColumns(db);
        }
        if (oldVersion < 8) {
            migrateThumbnailsToArticleImage(db);
        }
        if(oldVersion < 9){
            dropKeywordTables(db);
        }
        if (oldVersion < 10) {
            rebuildArticleTable(db);
        }
        if (oldVersion < 11) {
            addFullContentColumn(db);
        }
        if (oldVersion < 12) {
            addOfflineColumn(db);
        }
        if (oldVersion < 13){
            createWidgetTable(db);
        }
        if (oldVersion < 14) {
            rebuildSourceCategoryTable(db);
        }
        if (oldVersion < 15) {
            addAutoMarkAsReadColumns(db);
        }
        if (oldVersion < 16){
            addAutoReadabilityColumns(db);
        }
        if (oldVersion < 17){
            addHideCoverColumns(db);
        }
    }

    /**
     * The helper calls this before its CREATE TABLE statements and calls onPostCreate after them;
     * both bodies are empty.
     */
    public void onPreCreate(Context context, SQLiteDatabase db) {

    }

    public void onPostCreate(Context context, SQLiteDatabase db) {

    }
}
