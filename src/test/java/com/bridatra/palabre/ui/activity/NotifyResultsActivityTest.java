/*
 * Checks that the screen opened for a notification lists only the articles dated after the
 * notified time, newest first. The test makes RSS the current extension, then writes a category, a
 * source linked to it and three articles through the RSS provider. It starts the activity with a
 * timestamp extra and runs the main looper while the list loads. It then reads each title from the
 * laid-out rows.
 */
package com.bridatra.palabre.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen that the new-content notification's link opens (through the main screen): the articles since a time.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyResultsActivityTest {
    /**
     * Authority of the RSS content provider; the category, source, link and article rows below are
     * all written through it.
     */
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void listsTheArticlesSinceTheNotifiedTime() throws Exception {
        // RSS is enabled and made current before any row is written, so the screen reads from the
        // same provider these rows go to.
        ExtensionRegistry.getInstance(app).setEnabledComponents(Collections.singleton(ExtensionComponents.RSS));
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        long category = ContentUris.parseId(new CategoryContentValues().setTitle("News").setOrderIndex(0).insert(RSS, resolver));
        long source = ContentUris.parseId(new SourceContentValues().setTitle("river").setDataUrl("http://river.example/feed").insert(RSS, resolver));
        // This link row places the source in the category; without it the source belongs to no
        // category.
        new SourceCategoryContentValues().setSourceId(source).setCategoryId(category).insert(RSS, resolver);
        String[] titles = {"Old news", "Boats are back", "Swans are back"};
        for (int i = 0; i < titles.length; i++) {
            ContentValues v = new ContentValues();
            v.put("title", titles[i]);
            // The dates come out as 1000, 3000 and 4000 for i = 0, 1 and 2. Against the notified
            // time of 2000, "Old news" falls before it and the other two fall after it.
            v.put("date", i == 0 ? 1000 : 2000 + i * 1000);
            v.put("source_id", source);
            resolver.insert(ArticleColumns.getContentUri(RSS), v);
        }

        // The TIMESTAMP extra is the notified time in the same units as the article dates, so 2000
        // splits the three rows as traced above.
        Intent intent = new Intent(app, NotifyResultsActivity.class).putExtra("EXTENSION_IS_FEEDLY", false).putExtra("TIMESTAMP", 2000L);
        Activity activity = Robolectric.buildActivity(NotifyResultsActivity.class, intent).setup().get();
        // The articles load off the main thread and post their result back, so this loop idles the
        // looper 20 times with 50 ms sleeps in between, about one second in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children, so this reads what is on screen;
        // two short rows fit.
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        // Swans (4000) comes before Boats (3000), which shows newest-first order, and "Old news"
        // (1000) is left out.
        assertEquals(Arrays.asList("Swans are back", "Boats are back"), shown);
    }
}
