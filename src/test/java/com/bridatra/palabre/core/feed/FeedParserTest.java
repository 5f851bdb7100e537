/*
 * Tests feed fetching and parsing against a local MockWebServer that FeedServer starts before each
 * test and that is shut down after it. Each test fetches a named file from that server through
 * FeedParser.fetchFeed, blocks on a future that the callback completes, and checks fields of the
 * parsed Feed; the boolean passed along decides whether entries are parsed. One test resolves a
 * site's icon through IconFetcher instead. The last test checks which exception type each kind of
 * failure hands to the callback.
 */
package com.bridatra.palabre.core.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bridatra.palabre.testing.FeedServer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedParserTest {

    /**
     * A new server for every test, created in setUp and shut down in tearDown.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = FeedServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The feed, or the exception that the callback got. */
    private Object fetch(String name, boolean items) throws Exception {
        // Both callbacks complete the same future, so it holds either a Feed or an Exception, and
        // callers cast or test with instanceof; if both ran, only the first completion would
        // count.
        final CompletableFuture<Object> result = new CompletableFuture<>();
        FeedParser.fetchFeed(server.url("/" + name).toString(), items, new FeedParser.FeedCallback() {
            @Override
            public void onSuccess(Feed f) {
                result.complete(f);
            }

            @Override
            public void onError(Exception e) {
                result.complete(e);
            }
        });
        // The timeout turns a callback that never fires into a TimeoutException after 20 seconds
        // instead of a hung test.
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Sorts a copy, so feed.items keeps its order, and tests can index entries by title whatever
     * order the feed lists them in; a null title would throw from compareTo.
     */
    private static List<FeedItem> byTitle(Feed feed) {
        List<FeedItem> items = new ArrayList<>(feed.items);
        Collections.sort(items, (a, b) -> a.title.compareTo(b.title));
        return items;
    }

    @Test
    public void rss2() throws Exception {
        Feed feed = (Feed) fetch("rss2.xml", true);
        assertEquals("River News", feed.title);
        assertEquals("News from the river", feed.description);
        assertEquals("http://river.example/", feed.source.url);
        assertEquals("http://river.example/logo.png", feed.image.url);
        // 29 * 60000 is 1,740,000 ms, so the parsed expiry must lie more than 29 minutes past the
        // clock at the time of the assertion.
        assertTrue(feed.expiresAt > System.currentTimeMillis() + 29 * 60000L);

        List<FeedItem> items = byTitle(feed);
        FeedItem boats = items.get(0);
        assertEquals("Boats are back", boats.title);
        assertEquals("Ann Reed", boats.author);
        assertEquals("http://river.example/boats", boats.source.url);
        // Epoch milliseconds, compared exactly, so the parsed date must keep its time zone offset.
        assertEquals(1425290400000L, boats.publishedAt);
        assertEquals("<p>The boats are back on the river.</p>", boats.content);
        assertEquals(Collections.singleton("Harbour"), boats.categories);
        // The media URL is expected as the bare relative path, not resolved against the site.
        assertEquals("/img/boats.jpg", boats.media.iterator().next().url);

        // An audio enclosure is no image: the one in the text is taken.
        FeedItem bridge = items.get(1);
        assertEquals(1425367800000L, bridge.publishedAt);
        assertEquals(1, bridge.media.size());
        // Unlike the relative path above, this image is expected as an absolute URL.
        assertEquals("http://river.example/img/bridge.png", bridge.media.iterator().next().url);
    }

    @Test
    public void atom() throws Exception {
        // Items is false here, yet entries are asserted below, while the RSS test with false
        // expects none.
        Feed feed = (Feed) fetch("atom.xml", false);
        assertEquals("Lake Journal", feed.title);
        assertEquals("Notes from the lake", feed.description);
        // Feed-level update time in epoch milliseconds.
        assertEquals(1438182567000L, feed.updated);

        List<FeedItem> items = byTitle(feed);
        assertEquals("Fish count", items.get(0).title);
        assertEquals("Many fish", items.get(0).content);
        assertEquals(1416802084000L, items.get(0).publishedAt);
        assertEquals("http://lake.example/ice", items.get(1).source.url);
        assertEquals("<p>Do not walk on the ice.</p>", items.get(1).content);
    }

    @Test
    public void rssWithoutItemsForAddingASource() throws Exception {
        // With items false only the channel data is expected; the entry list comes back empty.
        Feed feed = (Feed) fetch("rss2.xml", false);
        assertEquals("River News", feed.title);
        assertTrue(feed.items.isEmpty());
    }

    @Test
    public void iconIsTheBiggestLinkedOne() throws Exception {
        // The same URL is requested and passed to findIconUrl, which resolves the page's links
        // against it.
        final String page = server.url("/site.html").toString();
        final CompletableFuture<String> icon = new CompletableFuture<>();
        IconFetcher.fetch(page, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                icon.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs on OkHttp's callback thread; the result, or the IOException in onFailure,
                // completes the future the test waits on.
                icon.complete(IconFetcher.findIconUrl(response, page));
            }
        });
        // The chosen icon is expected as an absolute URL on the same server.
        assertEquals(server.url("/img/a152.png").toString(), icon.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void errors() throws Exception {
        // Malformed XML fails in the pull parser, well-formed but unsupported rdf.xml fails as
        // FeedParseException, and a missing file is also expected to end in XmlPullParserException
        // rather than IOException.
        assertTrue(fetch("broken.xml", true) instanceof XmlPullParserException);
        assertTrue(fetch("rdf.xml", true) instanceof FeedParser.FeedParseException);
        assertTrue(fetch("missing.xml", true) instanceof XmlPullParserException);
        // With the server down the request itself fails, so the callback gets an IOException;
        // tearDown then calls shutdown a second time.
        server.shutdown();
        assertTrue(fetch("rss2.xml", true) instanceof IOException);
    }
}
