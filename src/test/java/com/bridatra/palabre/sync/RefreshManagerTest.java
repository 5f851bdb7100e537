/*
 * Runs RefreshManager over RSS sources whose data URLs point at FeedServer. The routes map sends
 * request paths to served files, so changing an entry between refreshes changes what a feed
 * returns. refresh() waits up to 60 seconds for the manager's boolean result, and articles() reads
 * the stored rows keyed by title. The tests cover first and follow-up refreshes with a broken
 * feed, the RefreshJob schedule, the boot broadcast, mute and notify keywords, and the new-content
 * notification link.
 */
package com.bridatra.palabre.sync;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.jobs.RefreshJob;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.provider.widgets.keyword.KeywordInserter;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.testing.FeedServer;
import com.bridatra.palabre.testing.Jobs;
import com.bridatra.palabre.ui.activity.MainActivity;

import com.evernote.android.job.Job;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RSS refreshes through the real providers, with the feeds served from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshManagerTest {
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The same map object is handed to FeedServer.start, so entries put after setUp still change
     * what the server returns.
     */
    private final Map<String, String> routes = new HashMap<>();
    private MockWebServer server;
    private long category;

    @Before
    public void setUp() throws Exception {
        server = FeedServer.start(routes);
        ExtensionRegistry.getInstance(app).setEnabledComponents(Collections.singleton(ExtensionComponents.RSS));
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        // Each source is linked to this category in source().
        category = ContentUris.parseId(new CategoryContentValues().setTitle("News").setOrderIndex(0).insert(RSS, resolver));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void source(String title, String path) {
        long id = ContentUris.parseId(new SourceContentValues().setTitle(title).setDataUrl(server.url(path).toString())
                .setUrl("http://" + title).insert(RSS, resolver));
        new SourceCategoryContentValues().setSourceId(id).setCategoryId(category).insert(RSS, resolver);
    }

    private boolean refresh() throws Exception {
        final CompletableFuture<Boolean> done = new CompletableFuture<>();
        // done::complete receives the refresh's boolean outcome, which refresh() returns.
        RefreshManager.getInstance().startRefresh(app, done::complete, RefreshRegistrationEvent.RefreshType.OTHER);
        return done.get(60, TimeUnit.SECONDS);
    }

    /** title → {link, date, image, author, read} of each stored article. */
    private Map<String, String[]> articles() {
        // Keeps the title order from the query. Keyed by title, so two articles with the same
        // title would leave one entry.
        Map<String, String[]> rows = new LinkedHashMap<>();
        Cursor c = resolver.query(ArticleColumns.getContentUri(RSS), new String[]{"title", "link_url", "date", "image", "author", "read"},
                null, null, "title");
        while (c.moveToNext())
            rows.put(c.getString(0), new String[]{c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)});
        c.close();
        return rows;
    }

    @Test
    public void refreshStoresTheFeedsItemsThenOnlyNewOnesAndSurvivesABrokenFeed() throws Exception {
        // /river is routed to rss2.xml, while the lake and broken sources are requested by file
        // path. River and lake together give the four stored articles.
        routes.put("/river", "/rss2.xml");
        source("river", "/river");
        source("lake", "/atom.xml");
        source("broken", "/broken.xml");

        assertTrue(refresh());
        Map<String, String[]> rows = articles();
        assertEquals(4, rows.size());
        String[] boats = rows.get("Boats are back");
        assertEquals("http://river.example/boats", boats[0]);
        // The date is stored as epoch milliseconds and read back as a string.
        assertEquals("1425290400000", boats[1]);
        assertEquals("http://river.example/img/boats.jpg", boats[2]);
        assertEquals("Ann Reed", boats[3]);
        assertEquals("http://river.example/img/bridge.png", rows.get("Bridge podcast")[2]);
        assertEquals("http://lake.example/ice", rows.get("Ice is thin")[0]);

        // The river feed now has one known and one new item: the broken feed didn't leave the refresh running.
        routes.put("/river", "/rss2-next.xml");
        assertTrue(refresh());
        rows = articles();
        assertEquals(5, rows.size());
        assertEquals("http://river.example/swans", rows.get("Swans are back")[0]);
    }

    @Test
    public void refreshJobRunsARefresh() {
        source("river", "/rss2.xml");
        RefreshJob.schedule();
        // The job repeats every 7,200,000 ms, which is two hours.
        assertEquals(7200000L, Jobs.request("com.bridatra.palabre.RefreshJob").getIntervalMs());

        // Runs the job at once; rss2.xml yields two articles.
        assertEquals(Job.Result.SUCCESS, Jobs.run("com.bridatra.palabre.RefreshJob"));
        assertEquals(2, articles().size());
    }

    @Test
    public void bootStartsARefresh() throws Exception {
        source("river", "/rss2.xml");
        // The boot broadcast starts a refresh in the background. The loop waits up to 30 seconds
        // for last_updated to be written.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < 300 && prefs.getLong("last_updated", 0) == 0; i++)
            Thread.sleep(100);
        assertEquals(2, articles().size());
    }

    @Test
    public void keywordsMuteAndNotify() throws Exception {
        // "PODCAST" in capitals still mutes "Bridge podcast" (read = 1), so matching ignores case.
        // The disabled "river" mute leaves river articles unread.
        new KeywordInserter().putKeyword("PODCAST").putEnabled(true).putKeywordType(KeywordType.MUTE).insert(resolver);
        new KeywordInserter().putKeyword("boats").putEnabled(true).putKeywordType(KeywordType.NOTIFY).insert(resolver);
        new KeywordInserter().putKeyword("river").putEnabled(false).putKeywordType(KeywordType.MUTE).insert(resolver);
        source("river", "/rss2.xml");

        assertTrue(refresh());
        Map<String, String[]> rows = articles();
        assertEquals("1", rows.get("Bridge podcast")[4]);
        assertEquals("0", rows.get("Boats are back")[4]);
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The NOTIFY keyword "boats" leaves its article unread and posts notification 4 on the
        // keywords channel.
        Notification keywords = shadowOf(nm).getNotification(4);
        assertNotNull(keywords);
        assertEquals("com.bridatra.palabre.KEYWORDS_CHANNEL", keywords.getChannelId());
    }

    @Test
    public void newContentNotificationLinksToTheNewArticles() throws Exception {
        // This preference turns on the new-content notification, id 2, for RSS refreshes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SYNC_NOTIFICATION_RSS", true).apply();
        routes.put("/river", "/rss2.xml");
        source("river", "/river");

        assertTrue(refresh());
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(2);
        assertNotNull(notification);
        // After the first refresh the link ends in 0.
        assertEquals("palabre://newcontentwithactivity/false/0",
                shadowOf(notification.contentIntent).getSavedIntent().getData().toString());
        // Without keywords, no keyword notification is posted.
        assertNull(shadowOf(nm).getNotification(4));

        // Swans arrive, the user opens the app, then the lake's articles arrive: the link lists what came since Swans.
        routes.put("/river", "/rss2-next.xml");
        assertTrue(refresh());
        // Opening MainActivity between the two refreshes changes the timestamp in the link, from 0
        // to the one the test expects.
        Robolectric.buildActivity(MainActivity.class).setup();
        source("lake", "/atom.xml");
        assertTrue(refresh());
        assertEquals("palabre://newcontentwithactivity/false/1425459600000",
                shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getData().toString());
    }
}
