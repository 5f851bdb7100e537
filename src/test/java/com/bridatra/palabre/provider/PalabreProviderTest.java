/*
 * Exercises the app's content providers under Robolectric through the same builders, selections
 * and loaders the app uses, against the RSS and Feedly authorities. The private helpers insert
 * categories, sources with their category links, and articles, and return new row ids parsed from
 * the returned URIs. Each test builds its own small data set and checks what loaders and queries
 * read back. The exact counts asserted assume each test starts from empty databases. The
 * provider's current authority is static state shared by all tests, and the one test that changes
 * it relies on the @After hook to restore RSS.
 */
package com.bridatra.palabre.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.data.Catalog;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.loader.ArticleLoader;
import com.bridatra.palabre.loader.CategoryListLoader;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Articles, categories and sources through the providers the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class PalabreProviderTest {
    /**
     * The upgrade test shows which file each authority uses: RSS opens palabre_rss.db and FEEDLY
     * opens palabre.db.
     */
    static final String RSS = "com.bridatra.palabre.provider.rss";
    static final String FEEDLY = "com.bridatra.palabre.provider.feedly";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Runs after every test, pass or fail, so a test that switches the static authority to FEEDLY
     * and fails before switching back cannot leave later tests reading or writing the Feedly
     * database.
     */
    @After
    public void resetAuthority() {
        PalabreContentProvider.setAuthority(RSS);
    }

    /**
     * The order index decides catalog order, so a category with order 0 is listed before one with
     * order 1 whatever the insertion order.
     */
    private long category(String authority, String title, int order) {
        return ContentUris.parseId(new CategoryContentValues().setTitle(title).setOrderIndex(order).insert(authority, resolver));
    }

    private long source(String authority, String title, long categoryId) {
        long id = ContentUris.parseId(new SourceContentValues().setTitle(title).setDataUrl("http://" + title + "/feed")
                .setUrl("http://" + title).setFeedlyId("feed/" + title).insert(authority, resolver));
        // The source must be inserted first because its new id is needed here; without this link
        // row the source is not grouped under categoryId.
        new SourceCategoryContentValues().setSourceId(id).setCategoryId(categoryId).insert(authority, resolver);
        return id;
    }

    /**
     * Inserts through the raw article URI with plain column names rather than a builder. The date
     * is fixed at 1000 and saved is left unset.
     */
    private long article(String authority, long sourceId, String title, boolean read) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("content", "text of " + title);
        v.put("date", 1000L);
        v.put("read", read);
        v.put("source_id", sourceId);
        return ContentUris.parseId(resolver.insert(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(authority), v));
    }

    @Test
    public void catalogGroupsSourcesUnderTheirCategoriesInOrder() {
        long sport = category(RSS, "Sport", 1);
        long news = category(RSS, "News", 0);
        long a = source(RSS, "a", news);
        source(RSS, "b", sport);
        source(RSS, "c", news);

        // The three sources and two categories are read back through the same loader the category
        // list uses.
        Catalog catalog = new CategoryListLoader(app, RSS).buildCategories();

        assertEquals(3, catalog.getSources().size());
        // "News" has order 0, so it comes first though it was inserted after "Sport"; it holds
        // sources a and c, with a listed first.
        Category2 first = catalog.getCategories().get(0);
        assertEquals(news, first.id);
        assertEquals("News", first.name);
        assertEquals(2, first.sources.size());
        // The loader fills these fields as follows: title with the source id as text, name with
        // the source title, logoUrl with the feedly id, lastUpdated with the category id and
        // siteUrl with the data URL.
        assertEquals(String.valueOf(a), first.sources.get(0).title);
        assertEquals("a", first.sources.get(0).name);
        assertEquals("feed/a", first.sources.get(0).logoUrl);
        assertEquals(news, first.sources.get(0).lastUpdated);
        assertEquals("http://a/feed", first.sources.get(0).siteUrl);
        assertEquals(1, catalog.getCategories().get(1).sources.size());
    }

    @Test
    public void deletingASourceRemovesItsArticlesAndLinks() {
        long news = category(RSS, "News", 0);
        long a = source(RSS, "a", news);
        long b = source(RSS, "b", news);
        article(RSS, a, "one", false);
        article(RSS, b, "two", false);

        // Exactly one source row is deleted, and source b with its article must survive.
        assertEquals(1, new SourceSelection().whereId(a).delete(RSS, resolver));

        Cursor articles = new ArticleSelection().query(RSS, resolver, new String[]{"title"});
        assertEquals(1, articles.getCount());
        articles.moveToFirst();
        assertEquals("two", articles.getString(0));
        articles.close();
        // Source a no longer appears in the catalog, leaving only b.
        assertEquals(1, new CategoryListLoader(app, RSS).buildCategories().getSources().size());
    }

    @Test
    public void countsUnreadArticlesPerSource() {
        long news = category(RSS, "News", 0);
        long a = source(RSS, "a", news);
        long b = source(RSS, "b", news);
        article(RSS, a, "a1", false);
        article(RSS, a, "a2", false);
        article(RSS, a, "a3", true);
        article(RSS, b, "b1", false);

        // FeedUtils.queryCounts: the account parameter is the GROUP BY.
        ArticleSelection where = new ArticleSelection();
        where.whereRead(false).and().whereSaved(false);
        where.setAccount("source_id");
        // The count(_id) projection is aliased as count so it can be looked up by name below. With
        // a1 and a2 unread and a3 read, source a counts 2 and b counts 1. The helper never sets
        // saved, yet the expected counts show those articles pass whereSaved(false).
        Cursor c = where.query(RSS, resolver, new String[]{"count(_id) AS count", "source_id"});
        Map<Long, Integer> counts = new HashMap<>();
        while (c.moveToNext()) {
            counts.put(c.getLong(c.getColumnIndexOrThrow("source_id")), c.getInt(c.getColumnIndexOrThrow("count")));
        }
        c.close();
        Map<Long, Integer> expected = new HashMap<>();
        expected.put(a, 2);
        expected.put(b, 1);
        assertEquals(expected, counts);
    }

    @Test
    public void articleWithSourceViewFiltersByCategoryReadStateAndText() throws Exception {
        long news = category(RSS, "News", 0);
        long sport = category(RSS, "Sport", 1);
        long a = source(RSS, "a", news);
        long b = source(RSS, "b", sport);
        long unread = article(RSS, a, "election", false);
        article(RSS, a, "old", true);
        article(RSS, b, "match", false);

        // Keyed on the News category id as text, this returns only "election": "old" is read and
        // "match" belongs to Sport. The source title comes back on the article row.
        ArticleCursor c = new ArticleQueryBuilder().queryFiltered(app, RSS, ArticleColumns.listPreviewProjection,
                null, String.valueOf(news), null, null, false, new HashSet<Long>(), false);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(unread, c.getId());
        assertEquals("a", c.getSourceTitle());
        c.close();

        // Searching the title column for "match" finds the one Sport article, across categories.
        c = new ArticleQueryBuilder().queryFiltered(app, RSS, ArticleColumns.listPreviewProjection,
                ArticleColumns.titleColumn, null, null, "match", true, new HashSet<Long>(), false);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("match", c.getTitle());
        c.close();

        // The reader's loader: one article with its content and source.
        c = new ArticleLoader(app, unread).loadArticle();
        // The cursor starts before the first row, so it must be moved before any column is read.
        c.moveToFirst();
        assertEquals("text of election", c.getContent());
        assertEquals("a", c.getSourceTitle());

        // A cursor over the view hears of writes made through the article table.
        final boolean[] changed = {false};
        // A null handler is passed, and a one-element array lets the anonymous observer set a flag
        // the test can read.
        c.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // This write goes through the article table's URI, not the view the cursor reads from.
        article(RSS, b, "later", false);
        // Running pending main-looper work delivers the change notification before the flag is
        // checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(changed[0]);
        c.close();
    }

    @Test
    public void currentAuthoritySwitchesBetweenRssAndFeedlyDatabases() {
        category(RSS, "Rss only", 0);
        // From here until the reset, queries that take no authority go to the Feedly database.
        PalabreContentProvider.setAuthority(FEEDLY);
        // Writing with the provider's current authority puts this category only in the Feedly
        // database.
        new CategoryContentValues().setTitle("Feedly only").setOrderIndex(0).insert(PalabreContentProvider.authority, resolver);

        // Each database sees only its own category.
        assertEquals(Arrays.asList("Feedly only"), titles(new CategorySelection().query(resolver, CategoryColumns.PROJECTION)));
        PalabreContentProvider.setAuthority(RSS);
        assertEquals(Arrays.asList("Rss only"), titles(new CategorySelection().query(resolver, CategoryColumns.PROJECTION)));
        // An explicit authority overrides the current one.
        assertEquals(Arrays.asList("Feedly only"), titles(new CategorySelection().query(FEEDLY, resolver, CategoryColumns.PROJECTION)));
        assertTrue(app.getDatabasePath("palabre.db").exists());
        assertTrue(app.getDatabasePath("palabre_rss.db").exists());
    }

    /**
     * Collects titles in cursor order, starting before the first row, and closes the cursor when
     * done.
     */
    private static java.util.List<String> titles(com.bridatra.palabre.provider.category.CategoryCursor c) {
        java.util.List<String> res = new java.util.ArrayList<>();
        while (c.moveToNext()) res.add(c.getTitle());
        c.close();
        return res;
    }

    @Test
    public void firstVersionDatabaseIsUpgradedToTheCurrentSchema() {
        // Builds a version 1 RSS database by hand before the provider opens it, so the next access
        // through the provider runs the upgrade from version 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("palabre_rss.db"), null);
        old.execSQL("CREATE TABLE source (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, data_url TEXT, icon_url TEXT, feedly_id TEXT)");
        old.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, feedly_id TEXT, feedly_continuation TEXT)");
        old.execSQL("CREATE TABLE article (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, summary TEXT, content TEXT, date INTEGER, link_url TEXT, feedly_id TEXT, author TEXT, note INTEGER, read INTEGER, saved INTEGER, source_id INTEGER)");
        old.execSQL("CREATE TABLE source_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, category_id INTEGER)");
        old.execSQL("CREATE TABLE thumbnail (article_id INTEGER, url TEXT)");
        old.execSQL("CREATE TABLE keyword (_id INTEGER PRIMARY KEY, term TEXT)");
        old.execSQL("CREATE TABLE article_keyword (article_id INTEGER, keyword_id INTEGER)");
        old.execSQL("INSERT INTO source VALUES (7, 'Old source', 'http://old', 'http://old/feed', NULL, NULL)");
        old.execSQL("INSERT INTO category VALUES (3, 'Old category', NULL, NULL)");
        old.execSQL("INSERT INTO source_category VALUES (1, 7, 3)");
        old.execSQL("INSERT INTO article (_id, title, read, saved, source_id) VALUES (5, 'Old article', 0, 0, 7)");
        // The thumbnail row holds two URLs separated by a space; after the upgrade the article's
        // image column holds only the first one.
        old.execSQL("INSERT INTO thumbnail VALUES (5, 'http://old/a.png http://old/b.png')");
        // Marking the database as version 1 is what makes the provider treat it as old and upgrade
        // it.
        old.setVersion(1);
        old.close();

        Catalog catalog = new CategoryListLoader(app, RSS).buildCategories();
        assertEquals("Old category", catalog.getCategories().get(0).name);
        // The upgraded category's position equals its old id, 3.
        assertEquals(3, catalog.getCategories().get(0).position);
        assertEquals("Old source", catalog.getSources().get(0).name);
        Cursor c = resolver.query(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS),
                new String[]{"image", "offline", "full_content"}, null, null, null);
        c.moveToFirst();
        assertEquals("http://old/a.png", c.getString(0));
        c.close();

        // Same columns as a fresh database, so every query of the app works on both.
        new CategorySelection().query(FEEDLY, resolver, null).close();
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("palabre_rss.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        SQLiteDatabase fresh = SQLiteDatabase.openDatabase(app.getDatabasePath("palabre.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String table : new String[]{"article", "category", "source", "source_category"}) {
            // Only column names are compared, not types. The table name is the failure message.
            assertEquals(table, columns(fresh, table), columns(upgraded, table));
        }
        upgraded.close();
        fresh.close();
    }

    private static java.util.Set<String> columns(SQLiteDatabase db, String table) {
        java.util.Set<String> res = new java.util.TreeSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) res.add(c.getString(1));
        c.close();
        return res;
    }
}
