/*
 * Exercises the widgets provider in two areas: keywords, which are stored and read back by type
 * and through the keyword tabs' loader, and widget rows, which are inserted, updated and deleted
 * by app widget id through builder and query objects. The last test builds a version 1 widgets
 * database by hand to check that the upgrade adds the keyword table and appearance columns with
 * their defaults.
 */
package com.bridatra.palabre.provider.widgets;

import android.app.Application;
import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;

import com.bridatra.palabre.R;
import com.bridatra.palabre.loader.WidgetCursorLoader;
import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.provider.widgets.keyword.KeywordInserter;
import com.bridatra.palabre.provider.widgets.keyword.KeywordQuery;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.provider.widgets.model.WidgetType;
import com.bridatra.palabre.provider.widgets.model.WidgetUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Keywords and widget settings through WidgetsProvider, as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Inserts one keyword row through the builder with its type and enabled flag.
     */
    private void keyword(String term, KeywordType type, boolean enabled) {
        new KeywordInserter().putKeyword(term).putKeywordType(type).putEnabled(enabled).insert(resolver);
    }

    @Test
    public void keywordsAreStoredAndListedByType() {
        keyword("rain", KeywordType.MUTE, true);
        keyword("election", KeywordType.NOTIFY, true);
        keyword("sale", KeywordType.NOTIFY, false);

        KeywordQuery notify = new KeywordQuery();
        notify.setType(KeywordType.NOTIFY);
        KeywordCursor c = notify.query(resolver);
        // The count of 2 includes the disabled "sale", so filtering by type ignores the enabled
        // flag.
        assertEquals(2, c.getCount());
        while (c.moveToNext()) assertEquals(KeywordType.NOTIFY, c.getType());
        c.close();

        // The keyword tabs' loader: all types, NOTIFY rows first.
        c = new WidgetCursorLoader(app, null).loadInBackground();
        // All three keywords come back; because NOTIFY rows sort first, the single MUTE row "rain"
        // is last.
        assertEquals(3, c.getCount());
        c.moveToLast();
        assertEquals("rain", c.getKeyword());
        assertEquals(KeywordType.MUTE, c.getType());
        assertTrue(c.getEnabled());
        c.close();
    }

    @Test
    public void widgetRowsAreInsertedUpdatedAndDeletedByAppWidgetId() {
        // clearSource leaves the source column null, which is checked below.
        new WidgetUpdater().setAppWidgetId(11).setType(WidgetType.WIDGET_44).setCategory(4L).clearSource()
                .setAuthority("com.bridatra.palabre.provider.rss").setShowImages(true).insert(resolver);
        // The second widget sets only its type; it exists so the delete below has two rows to
        // remove.
        new WidgetUpdater().setAppWidgetId(12).setType(WidgetType.WIDGET_11).insert(resolver);

        // Only widget 11 is targeted and only its current article id changes; its other columns
        // keep their inserted values.
        new WidgetUpdater().setCurrentArticleId(9L).update(resolver, new WidgetQuery().whereAppWidgetIdIn(11));

        WidgetCursor c = new WidgetQuery().whereAppWidgetIdIn(11).query(resolver, WidgetContract.projection);
        assertTrue(c.moveToFirst());
        assertEquals(WidgetType.WIDGET_44, c.getType());
        assertEquals(Long.valueOf(4), c.getCategory());
        assertNull(c.getSource());
        assertEquals(Long.valueOf(9), c.getCurrentArticleId());
        assertEquals("com.bridatra.palabre.provider.rss", c.getAuthority());
        assertTrue(c.getShowImages());
        c.close();

        // BaseWidgetProvider.onDeleted: one selection joined with or().
        WidgetQuery deleted = new WidgetQuery();
        // or() joins both id conditions into one selection, so a single delete removes both rows.
        deleted.whereAppWidgetIdIn(11).or().whereAppWidgetIdIn(12);
        assertEquals(2, deleted.delete(resolver));
        // A query with no condition lists every widget row, and none remain.
        c = new WidgetQuery().query(resolver, WidgetContract.projection);
        assertFalse(c.moveToFirst());
        c.close();
    }

    @Test
    public void firstVersionWidgetsDatabaseGainsKeywordsAndAppearanceColumns() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("palabre_widgets.db"), null);
        // The version 1 table lacks the color, background transparency and show-images columns,
        // and the database has no keyword table.
        old.execSQL("CREATE TABLE widget (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_widget_id INTEGER, type INTEGER, category INTEGER, source INTEGER, current_article_id INTEGER, total_count INTEGER, authority TEXT)");
        old.execSQL("INSERT INTO widget (app_widget_id, type) VALUES (5, 0)");
        old.setVersion(1);
        old.close();

        WidgetCursor c = new WidgetQuery().whereAppWidgetIdIn(5).query(resolver, WidgetContract.projection);
        assertTrue(c.moveToFirst());
        // The upgrade fills the existing row with defaults: the teal resource color, transparency
        // 255 and a null show-images value.
        assertEquals(Integer.valueOf(ContextCompat.getColor(app, R.color.teal)), c.getColor());
        assertEquals(Integer.valueOf(255), c.getBgTransparency());
        assertNull(c.getShowImages());
        c.close();
        // This insert and count succeed only if the upgrade created the keyword table.
        keyword("rain", KeywordType.MUTE, true);
        assertEquals(1, new KeywordQuery().query(resolver).getCount());
    }
}
