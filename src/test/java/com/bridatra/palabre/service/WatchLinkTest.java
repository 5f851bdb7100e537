/*
 * Tests WearableMessageListenerServiceDevice, the phone side of the watch link. A DataLayer object
 * is put into PalabreApplication's static sApiClient field by reflection, so outgoing messages
 * collect in layer.messages and data items in layer.items. Each test inserts articles under one
 * source, hands the service a message built by DataLayer.message, and checks the reply or the
 * stored flags. The await helper polls for work that finishes off the main thread. The crash test
 * instead feeds a serialized exception to WearCrashListener and reads the log.
 */
package com.bridatra.palabre.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.common.DataLayer;
import com.bridatra.palabre.common.data.Article;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.testing.Singletons;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.crash.wear.WearCrashListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's side of the watch link, handed the messages the watch sends through the data layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchLinkTest {
    /**
     * The cast holds because Robolectric creates the manifest's application class.
     */
    private final PalabreApplication app = (PalabreApplication) RuntimeEnvironment.getApplication();
    private final DataLayer layer = new DataLayer();
    private WearableMessageListenerServiceDevice service;
    private long source;

    @Before
    public void start() throws Exception {
        // Installed before the service is built, and cleared again in stop() after
        // Singletons.reset.
        setClient(layer);
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        service = Robolectric.buildService(WearableMessageListenerServiceDevice.class).create().get();
        // Its title "Rail News" is what the REFRESH reply must carry as each article's source.
        source = ContentUris.parseId(new SourceContentValues().setTitle("Rail News").setUrl("http://rail")
                .setDataUrl("http://rail/feed").insert(PalabreContentProvider.authority, app.getContentResolver()));
    }

    @After
    public void stop() throws Exception {
        Singletons.reset();
        setClient(null);
    }

    private static void setClient(Object client) throws Exception {
        // The field is static, so the set call below passes a null target.
        Field field = PalabreApplication.class.getDeclaredField("sApiClient");
        field.setAccessible(true);
        field.set(null, client);
    }

    private long article(String title, int note, boolean read) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("content", "text of " + title);
        // A fixed date, so the reply's date can be compared exactly; the image URL is built from
        // the title.
        v.put("date", 1000L);
        v.put("image", "http://rail/" + title + ".png");
        v.put("note", note);
        v.put("read", read);
        v.put("source_id", source);
        return ContentUris.parseId(app.getContentResolver().insert(ArticleColumns.getContentUri(), v));
    }

    private boolean flag(long article, String column) {
        // try-with-resources closes the cursor even if an assertion in a caller fails.
        try (Cursor c = app.getContentResolver().query(ArticleColumns.getContentUri(), new String[]{column},
                "_id=?", new String[]{String.valueOf(article)}, null)) {
            c.moveToFirst();
            return c.getInt(0) == 1;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries at 50 ms, about 5 seconds, idling the main looper each time. The final
        // assertTrue turns a timeout into a failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void refreshNeededIsAnsweredWithTheTenTopArticles() {
        // Inserts notes 0 to 10 with only a10 read. The reply holds 10 articles from a10 down to
        // a1. So the order is by note, descending, read articles are not filtered out, and a0
        // falls outside the limit of ten.
        for (int note = 0; note < 11; note++) {
            article("a" + note, note, note == 10);
        }

        service.onMessageReceived(DataLayer.message("/REFRESH_NEEDED", new byte[0]));
        shadowOf(getMainLooper()).idle();

        // The reply is the last message sent, formatted as the path, a space, then a JSON array.
        String sent = layer.messages.get(layer.messages.size() - 1);
        assertTrue(sent.startsWith("/REFRESH "));
        Article[] articles = new Gson().fromJson(sent.substring("/REFRESH ".length()), Article[].class);
        assertEquals(10, articles.length);
        assertEquals("a10", articles[0].title);
        assertEquals("a1", articles[9].title);
        assertEquals("text of a10", articles[0].description);
        assertEquals("http://rail/a10.png", articles[0].imageURL);
        assertEquals("Rail News", articles[0].source);
        assertEquals(1000L, articles[0].date);
    }

    @Test
    public void markMessagesChangeTheStoredArticle() throws Exception {
        long read = article("read", 1, false);
        long saved = article("saved", 2, false);

        // Each payload is the article id as decimal text.
        service.onMessageReceived(DataLayer.message("/MARK_AS_READ", String.valueOf(read).getBytes()));
        service.onMessageReceived(DataLayer.message("/MARK_AS_SAVED", String.valueOf(saved).getBytes()));

        await(() -> flag(read, "read") && flag(saved, "saved"));
        // Each message changed only its own column.
        assertTrue(!flag(read, "saved") && !flag(saved, "read"));
    }

    @Test
    public void bitmapRequestPutsTheImageForTheWatch() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Native graphics mode lets Bitmap produce real PNG bytes for the server to return.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        server.start();
        String url = server.url("/alps.png").toString();

        service.onMessageReceived(DataLayer.message("/GET_BITMAP", url.getBytes()));
        // The server is shut down only after the item appears, so the fetch can finish first.
        await(() -> !layer.items.isEmpty());
        server.shutdown();

        // received turns the put request into a data event buffer; the first event's item is
        // checked.
        DataItem item = layer.received(layer.items.get(0)).iterator().next().getDataItem();
        assertEquals("/BITMAP", item.getUri().getPath());
        DataMap map = DataMapItem.fromDataItem(item).getDataMap();
        assertEquals(url, map.getString("url"));
        assertNotNull(map.getAsset("bitmap"));
    }

    @Test
    public void watchCrashReportIsLogged() throws Exception {
        ByteArrayOutputStream ex = new ByteArrayOutputStream();
        // Serializes the exception with Java serialization into the "ex" byte array the listener
        // reads.
        try (ObjectOutputStream out = new ObjectOutputStream(ex)) {
            out.writeObject(new IllegalStateException("watch broke"));
        }
        // Sends the report on the /crash/EXCEPTION path, with the model string next to the
        // exception bytes.
        PutDataMapRequest report = PutDataMapRequest.create("/crash/EXCEPTION");
        report.getDataMap().putByteArray("ex", ex.toByteArray());
        report.getDataMap().putString("model", "Watch 2");

        WearCrashListener.getInstance(app).onDataChanged(layer.received(report.asPutDataRequest()));

        // The listener logs under the ErrorLogger tag: one line mentions the model and another
        // equals the exception message.
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").stream().anyMatch(log -> log.msg.contains("Watch 2")));
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").stream().anyMatch(log -> "watch broke".equals(log.msg)));
    }
}
