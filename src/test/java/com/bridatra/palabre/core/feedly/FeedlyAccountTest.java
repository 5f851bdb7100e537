/*
 * Every test signs in with the redirect from authorize, then either drives the app's own paths
 * (FeedUtils, the read outbox, a refresh) or calls FeedlyClient directly as another device would.
 * Results are checked on both sides: onServer for the server's view of an entry, and rows for the
 * local Feedly database, whose lists come back sorted by the queried expression. FeedlyTesting
 * starts the server and clears the shared singletons around each test.
 */
package com.bridatra.palabre.core.feedly;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.errors.FeedException;
import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.util.FeedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The Feedly account against the stand-in server of stubs/: sign-in from the auth redirect, the
 * refresh that stores the account, read and saved marks sent through the outbox, token refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedlyAccountTest extends FeedlyTesting {

    @Test
    public void signInFromTheRedirectStoresTheAccountAndRefreshesIt() throws Exception {
        // signIn yields the success flag of the refresh that follows the token exchange.
        assertEquals(true, signIn(authorize()));

        // Only presence is checked; the token values come from the server.
        assertFalse(prefs.getString("FEEDLY_TOKEN", "").isEmpty());
        assertFalse(prefs.getString("FEEDLY_REFRESH_TOKEN", "").isEmpty());
        assertEquals(USER, prefs.getString("feedly_user_id", ""));
        assertEquals("Sam Reader", prefs.getString("feedly_name", ""));
        assertEquals(ExtensionComponents.FEEDLY, PalabreApplication.getCurrentExtension());

        assertEquals(Arrays.asList("Science", "Tech", "Uncategorized"), rows("category", "category__title"));
        assertEquals(Arrays.asList("Kitchen Table", "Science Notes", "Tech Daily"), rows("source", "source__title"));
        // Science Notes stands in two categories, Kitchen Table in none ("uncat").
        assertEquals(4, rows("source_category", "_id").size());
        // The unread entries of the subscriptions, then the saved one that was read.
        assertEquals(Arrays.asList("A phone that folds twice 0 0", "Bees count to four 0 0", "Browsers drop third-party cookies 0 0",
                "Ten years of one laptop 1 1", "Ten-minute lentil soup 0 0", "Why ice is slippery 0 1"),
                rows("article", "title || ' ' || read || ' ' || saved"));
    }

    @Test
    public void aCodeServesOnce() throws Exception {
        // The same redirect, and so the same code, is used for both sign-ins.
        final Uri redirect = authorize();
        assertEquals(true, signIn(redirect));
        // Clearing the preferences removes the tokens from the first sign-in, so the second can
        // succeed only through the code.
        prefs.edit().clear().commit();

        // The second exchange fails, the flag is false, and no token or user is stored.
        assertEquals(false, signIn(redirect));
        assertEquals("", prefs.getString("FEEDLY_TOKEN", ""));
        assertEquals("", prefs.getString("feedly_user_id", ""));
    }

    @Test
    public void marksMadeInTheAppReachTheServerThroughTheOutboxAndALaterRefreshKeepsThem() throws Exception {
        signIn(authorize());
        // Server entry ids; the matching local rows carry them in feedly_id, which rowId and
        // article look up.
        final String folding = "Tq1p9Xw3sG0=_18ff2a0c000:1a:tech", bees = "Sc7r2Vb8nQ4=_18ff25a1200:2a:sci", ice = "Sc7r2Vb8nQ4=_18fefc7d600:2b:sci";

        FeedUtils.markAsReadFromWear(app, rowId(folding), true, null);
        // By the expected server states, markArticles' flag sets the saved mark: true saves bees,
        // and false removes the saved mark that ice had at sign-in.
        FeedUtils.markArticles(app, Collections.singleton(article(bees)), true, null);
        FeedUtils.markArticles(app, Collections.singleton(article(ice)), false, null);
        // The marks reach the server asynchronously through the outbox, so the server is polled
        // until all three states show.
        eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return onServer(folding).equals("read") && onServer(bees).equals("unread saved") && onServer(ice).equals("unread");
            }
        });

        // The refresh reads the server's state back; the rows must still hold the marks made
        // locally.
        assertEquals(true, refresh());
        assertEquals(Arrays.asList("A phone that folds twice 1 0", "Bees count to four 0 1", "Why ice is slippery 0 0"),
                rows("article", "title || ' ' || read || ' ' || saved", "feedly_id IN ('" + folding + "','" + bees + "','" + ice + "')"));
    }

    @Test
    public void readAndSavedMarksMadeElsewhereReachTheAppOnTheNextRefresh() throws Exception {
        signIn(authorize());
        String bees = "Sc7r2Vb8nQ4=_18ff25a1200:2a:sci", laptop = "Tq1p9Xw3sG0=_18fed3b1800:1c:tech", soup = "Kt4m8Zr1pL6=_18ff0b9f000:3a:kit";
        // As another device of the account would.
        FeedlyClient.markEntriesRead(app, Collections.singleton(bees), true);
        FeedlyClient.markEntriesRead(app, Collections.singleton(laptop), false);
        FeedlyClient.markEntriesSaved(app, true, Collections.singleton(soup));
        // A read-before-time mark for the science feed: ice, older than the time, turns read,
        // while bees is already marked read above.
        FeedlyClient.markReadBefore(app, "feeds", 1718650000000L, Collections.singletonList("feed/http://science.example/rss"));

        assertEquals(true, refresh());
        // Against the sign-in state: bees read, the laptop unread but still saved, the soup saved,
        // and ice read while keeping its saved mark.
        assertEquals(Arrays.asList("A phone that folds twice 0 0", "Bees count to four 1 0", "Browsers drop third-party cookies 0 0",
                "Ten years of one laptop 0 1", "Ten-minute lentil soup 0 1", "Why ice is slippery 1 1"),
                rows("article", "title || ' ' || read || ' ' || saved"));
    }

    @Test
    public void aRefreshWithNothingUnsavedOnTheServerKeepsTheSavedArticlesOfTheCurrentRssAccount() throws Exception {
        signIn(authorize());
        // Both accounts are enabled and RSS is made current, so the refresh runs while the RSS
        // account's articles are the ones in use.
        ExtensionRegistry.getInstance(app).setEnabledComponents(new HashSet<>(Arrays.asList(ExtensionComponents.FEEDLY, ExtensionComponents.RSS)));
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        String rss = "com.bridatra.palabre.provider.rss";
        ContentValues article = new ContentValues();
        article.put("title", "Kept for later");
        article.put("date", System.currentTimeMillis());
        article.put("saved", true);
        // The source is inserted first so the article's source_id refers to an existing row of the
        // RSS provider.
        article.put("source_id", ContentUris.parseId(new SourceContentValues().setTitle("Local").insert(rss, app.getContentResolver())));
        app.getContentResolver().insert(ArticleColumns.getContentUri(rss), article);

        assertEquals(true, refresh());
        // No filter: only the first row is read, so this relies on the inserted article being the
        // RSS database's first row.
        try (Cursor cursor = app.getContentResolver().query(ArticleColumns.getContentUri(rss), new String[]{"saved"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
    }

    @Test
    public void markingACategoryReadBeforeATimeReachesTheServer() throws Exception {
        signIn(authorize());
        // The mark takes the category's local row id, not its Feedly id.
        String science = rows("category", "_id", "category__title = 'Science'").get(0);

        ReadOutboxStore.getInstance(app).addReadMark(ExtensionComponents.FEEDLY, science, 1718650000000L);
        // addReadMark only queues the mark; flush sends what is queued, and the server is then
        // polled.
        FeedlyReadOutbox.getInstance(app).flush();
        eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Read now, with its saved mark kept.
                return onServer("Sc7r2Vb8nQ4=_18fefc7d600:2b:sci").equals("read saved");
            }
        });
        // Newer than the mark, and in no Science feed.
        assertEquals("unread", onServer("Sc7r2Vb8nQ4=_18ff25a1200:2a:sci"));
        assertEquals("unread", onServer("Tq1p9Xw3sG0=_18ff1f5e400:1b:tech"));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        signIn(authorize());
        String token = prefs.getString("FEEDLY_TOKEN", "");
        // The server now refuses the current access token.
        server.expireAccessTokens();

        // The call succeeds after one token refresh and returns the server's two categories; the
        // stored token has changed.
        assertEquals(2, FeedlyClient.fetchCategories(app).size());
        String refreshed = prefs.getString("FEEDLY_TOKEN", "");
        assertFalse(refreshed.equals(token));

        // A refused refresh ends the call instead of retrying it.
        server.expireAccessTokens();
        // A refresh token the server does not know, so the next refresh is refused.
        prefs.edit().putString("FEEDLY_REFRESH_TOKEN", "revoked").commit();
        try {
            FeedlyClient.fetchCategories(app);
            fail();
        } catch (FeedException expected) {
        }
        // The failed refresh leaves the stored access token as it was.
        assertEquals(refreshed, prefs.getString("FEEDLY_TOKEN", ""));
    }
}
