/*
 * Drives the popular-article notification from start to finish under Robolectric. setUp queues one
 * PNG on a loopback MockWebServer and inserts a category, a source and four articles into the RSS
 * provider. The single test sends the alarm that scheduleNotificationAlarm sets and waits for
 * notification id 1. It then sends that notification's save action and its delete intent, and
 * checks the saved flag, the LAST_TIME_LEFT preference and the next alarm time. tearDown stops the
 * server and clears the static helper instances by reflection.
 */
package com.bridatra.palabre.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;
import com.bridatra.palabre.provider.widgets.WidgetsDatabase;
import com.bridatra.palabre.util.AdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The popular-article notification: the alarm that PalabreApplication sets, the notification of the top unread
 * article of the last day with its image from a loopback server, its "save for later" action and its dismissal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNotificationReceiverTest {
    /**
     * Provider authority passed to the ContentValues insert helpers and to
     * ArticleColumns.getContentUri, so every row goes to the RSS provider.
     */
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer images = new MockWebServer();
    /**
     * Id of the article the notification must show; the test compares it with the content intent's
     * data.
     */
    private long popular;

    @Before
    public void setUp() throws Exception {
        // Builds a 40x20 RGB PNG in memory with ImageIO. It is queued as the server's only
        // response, so exactly one image fetch gets a body.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        images.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        // The server is started before the article calls below, which use images.url to build each
        // image link.
        images.start();

        // Only RSS is enabled and made current, so the receiver's article query lands on the rows
        // inserted here.
        ExtensionRegistry.getInstance(app).setEnabledComponents(Collections.singleton(ExtensionComponents.RSS));
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        long category = ContentUris.parseId(new CategoryContentValues().setTitle("News").setOrderIndex(0).insert(RSS, app.getContentResolver()));
        long source = ContentUris.parseId(new SourceContentValues().setTitle("Daily").setUrl("http://daily").insert(RSS, app.getContentResolver()));
        new SourceCategoryContentValues().setSourceId(source).setCategoryId(category).insert(RSS, app.getContentResolver());
        // Trace of the expected pick: "older than a day" (note 100, 30 h) is too old, "already
        // read" (note 90) is read, and "the popular one" (note 50, 2 h) beats "less noted" (note
        // 10). The assertions therefore fix the rule as the highest note among unread articles
        // from the last 24 hours.
        article(source, "older than a day", false, 100, 30);
        article(source, "already read", true, 90, 1);
        popular = article(source, "the popular one", false, 50, 2);
        article(source, "less noted", false, 10, 1);
    }

    /** The database helpers are process-wide; the next test's application needs fresh ones. */
    @After
    public void tearDown() throws Exception {
        images.shutdown();
        for (Class<?> c : new Class<?>[]{PalabreDatabaseHelper.class, WidgetsDatabase.class}) {
            // getDeclaredField needs the exact name "instance" in both classes, or teardown throws
            // NoSuchFieldException. The null target works because the field is static.
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private long article(long source, String title, boolean read, int note, int hoursOld) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("content", "<p>Text of " + title + "</p>");
        // Spaces become underscores, so "the popular one" requests "/the_popular_one.png", which
        // the test later reads back from the server.
        v.put("image", images.url("/" + title.replace(' ', '_') + ".png").toString());
        v.put("note", note);
        // Dates are relative to now, so the one-day window holds whenever the test runs.
        v.put("date", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursOld));
        v.put("read", read);
        v.put("source_id", source);
        return ContentUris.parseId(app.getContentResolver().insert(ArticleColumns.getContentUri(RSS), v));
    }

    private static void idle() {
        // Robolectric's paused main looper holds posted tasks until it is idled. This runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification awaitNotification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Polls up to 500 times at 10 ms, about 5 seconds, because the image download finishes off
        // the main thread. Returns null if nothing is posted, and the caller's assertNotNull then
        // fails.
        for (int i = 0; i < 500 && shadowOf(manager).getNotification(1) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return shadowOf(manager).getNotification(1);
    }

    private boolean saved(long id) {
        Cursor c = app.getContentResolver().query(ArticleColumns.getContentUri(RSS), new String[]{"saved"}, "_id=" + id, null, null);
        // Assumes the row exists; the result of moveToFirst is not checked.
        c.moveToFirst();
        boolean saved = c.getInt(0) == 1;
        c.close();
        return saved;
    }

    @Test
    public void theAlarmPostsTheTopUnreadArticleOfTheDayThatCanBeSavedAndDismissed() throws Exception {
        PalabreApplication.scheduleNotificationAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // Sends the alarm's PendingIntent at once instead of waiting for its trigger time.
        alarms.getNextScheduledAlarm().operation.send();

        Notification notification = awaitNotification();
        assertNotNull(notification);
        assertEquals("Daily", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("the popular one", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The only request the server saw was for the chosen article's image.
        assertEquals("/the_popular_one.png", images.takeRequest().getPath());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("palabre://popular/" + popular, shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // The save action is read through WearableExtender and must be the first of its actions.
        NotificationCompat.Action save = new NotificationCompat.WearableExtender(notification).getActions().get(0);
        assertEquals("Save for later", save.getTitle().toString());
        save.getActionIntent().send();
        // Saving runs asynchronously. This polls up to 200 times at 10 ms while idling the looper.
        for (int i = 0; i < 200 && !saved(popular); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(saved(popular));

        // With the list emptied, getNextScheduledAlarm below can only return the alarm the
        // dismissal sets.
        alarms.getScheduledAlarms().clear();
        // Read before the send, so LAST_TIME_LEFT must be at or after it.
        long dismissed = System.currentTimeMillis();
        notification.deleteIntent.send();
        idle();
        long left = PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_TIME_LEFT", 0);
        assertTrue(left >= dismissed);
        // The next alarm must fall popularNotificationHours after the stored dismissal time,
        // within a 1000 ms tolerance.
        assertEquals(left + TimeUnit.HOURS.toMillis(AdConfig.popularNotificationHours), alarms.getNextScheduledAlarm().triggerAtTime, 1000);
    }
}
