/*
 * Subclasses call authorize, then signIn, then refresh or other client calls, and compare the two
 * sides with onServer and rows. signIn and refresh both go through await, which keeps running the
 * main looper because the listener is called from there. eventually does the same for a condition
 * that is polled. The @After method stops the server and nulls the static fields by reflection, so
 * the next test builds new instances for its own application.
 */
package com.bridatra.palabre.core.feedly;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.feedly.data.FeedlyEntry;
import com.bridatra.palabre.core.network.ApiClient;
import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.data.Article2;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;
import com.bridatra.palabre.stubs.FeedlyServer;
import com.bridatra.palabre.sync.RefreshManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Feedly tests: the stand-in server of stubs/ on a free loopback port, the Feedly
 * database and the server's view of an entry. The Feedly code keeps process-wide singletons that
 * hold the application of the test that made them, and the application installs the default
 * EventBus; each test leaves none behind.
 */
abstract class FeedlyTesting {
    /**
     * Base URI of the Feedly provider; rows appends a table name to it.
     */
    static final String FEEDLY = "content://com.bridatra.palabre.provider.feedly/";
    static final String USER = "6a1f0c52-8d3e-4b7a-9e21-3c5d7f90b1e4";

    /**
     * Tokens, user id and name are read back from this application's default preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    FeedlyServer server;

    @Before
    public void startServer() throws Exception {
        server = new FeedlyServer();
        // Port 0 takes any free port; the resulting base URL is put into FeedlyConfig before the
        // test makes any Feedly call.
        server.start(0);
        FeedlyConfig.baseUrl = server.getBaseUrl();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FeedlyClient.clearService();
        FeedlyClient.clearToken();
        // Each named static field must exist, or getDeclaredField throws NoSuchFieldException and
        // teardown fails.
        clear(ApiClient.class, "instance");
        clear(FeedlyReadOutbox.class, "instance");
        clear(FeedlyReadOutbox.class, "cachedToken");
        clear(ReadOutboxStore.class, "instance");
        clear(RefreshManager.class, "instance");
        clear(PalabreDatabaseHelper.class, "instance");
        clear(PalabreApplication.class, "sCurrentExtension");
        clear(EventBus.class, "defaultInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Setting with a null target works only on static fields.
        field.set(null, null);
    }

    /** The redirect that the auth page sends the browser to. */
    Uri authorize() throws Exception {
        HttpURLConnection auth = (HttpURLConnection) new URL(FeedlyClient.buildAuthUri().toString()).openConnection();
        // Redirects are not followed, so the Location header, which holds the code the sign-in
        // exchanges, can be read.
        auth.setInstanceFollowRedirects(false);
        // Without a Location header this would fail on a null string.
        return Uri.parse(auth.getHeaderField("Location"));
    }

    /** Signs in as the auth redirect does; true once the refresh that follows has ended. */
    boolean signIn(final Uri redirect) throws Exception {
        return await(new Start() {
            @Override
            public void start(RefreshManager.RefreshListener listener) {
                FeedlySignIn.handle(app, redirect, listener);
            }
        });
    }

    boolean refresh() throws InterruptedException {
        return await(new Start() {
            @Override
            public void start(RefreshManager.RefreshListener listener) {
                RefreshManager.getInstance().startRefresh(app, listener, RefreshRegistrationEvent.RefreshType.OTHER);
            }
        });
    }

    interface Start {
        void start(RefreshManager.RefreshListener listener);
    }

    /** Runs the main looper (where Retrofit answers) until the listener hears the end. */
    static boolean await(Start start) throws InterruptedException {
        // Stays null until the listener runs; the AtomicReference carries the value across
        // threads.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        start.start(new RefreshManager.RefreshListener() {
            @Override
            public void onRefreshFinished(boolean success) {
                result.set(success);
            }
        });
        // At most 500 rounds of 20 ms sleep, at least 10 seconds, which the message below states.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no end within 10 s", result.get());
        return result.get();
    }

    static void eventually(Callable<Boolean> condition) throws Exception {
        // The condition is called once more in the assertion, so its state after the last round
        // decides; exceptions from it propagate.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("not within 10 s", condition.call());
    }

    /** An entry's state as the server holds it. */
    String onServer(String entryId) throws Exception {
        FeedlyEntry entry = FeedlyClient.fetchEntries(app, Collections.singletonList(entryId)).get(0);
        // Unread is compared as the string "true"; any non-null tags list counts as saved, even an
        // empty one.
        return (entry.getUnread().equals("true") ? "unread" : "read") + (entry.getTags() != null ? " saved" : "");
    }

    long rowId(String entryId) {
        // Fails with IndexOutOfBoundsException when no article carries the id.
        return Long.parseLong(rows("article", "_id", "feedly_id = '" + entryId + "'").get(0));
    }

    Article2 article(String entryId) {
        Article2 article = new Article2();
        article.rowId = rowId(entryId);
        // url carries the entry id here, the value the Feedly mark path takes.
        article.url = entryId;
        return article;
    }

    List<String> rows(String table, String column) {
        return rows(table, column, null);
    }

    /** One column of a table of the Feedly database, sorted. */
    List<String> rows(String table, String column, String where) {
        List<String> rows = new ArrayList<>();
        // The filter is raw SQL without arguments and rows are ordered by the same column; values
        // come back as strings, and the cursor is closed by try-with-resources.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(FEEDLY + table), new String[]{column}, where, null, column)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
