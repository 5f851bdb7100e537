/*
 * Tests OfflineCacheManager on RSS articles whose link_url points at FeedServer's /article.html.
 * setUp turns offline caching on with the Wi-Fi rule off. Each test inserts articles, then runs
 * cache(), which waits up to 60 seconds for the manager's completion callback. It then reads the
 * offline, image and full_content columns and checks ImageUtils' image cache. The tests cover page
 * extraction, an article without content, the size cap, and the Wi-Fi and charging conditions,
 * including WifiReceiver and the OfflineJob.
 */
package com.bridatra.palabre.sync;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.receiver.WifiReceiver;
import com.bridatra.palabre.testing.FeedServer;
import com.bridatra.palabre.testing.Jobs;
import com.bridatra.palabre.util.FileUtils2;
import com.bridatra.palabre.util.ImageUtils;
import com.evernote.android.job.Job;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache on the RSS provider's articles, whose pages and images a loopback server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheManagerTest {
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The same default preferences the manager reads, so edits here change its behaviour.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MockWebServer server;
    private long source;

    @Before
    public void setUp() throws Exception {
        // FeedServer serves the article page and the images it references.
        server = FeedServer.start();
        ExtensionRegistry.getInstance(app).setEnabledComponents(Collections.singleton(ExtensionComponents.RSS));
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        // apply updates the in-memory preferences at once, so the next cache() already sees these
        // values.
        prefs.edit().putBoolean("ENABLE_OFFLINE", true).putBoolean("OFFLINE_ONLY_ON_WIFI", false).apply();
        source = ContentUris.parseId(new SourceContentValues().setTitle("river").setDataUrl("http://river.example/feed").insert(RSS, resolver));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Every article links to the same page. A null image leaves the manager to take one from that
     * page.
     */
    private long article(String title, long date, String image) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("content", "<p>" + title + "</p>");
        v.put("date", date);
        v.put("source_id", source);
        v.put("link_url", url("/article.html"));
        v.put("image", image);
        return ContentUris.parseId(resolver.insert(ArticleColumns.getContentUri(RSS), v));
    }

    /** offline, image and full_content of the article. */
    private String[] row(long id) {
        // Columns are read as strings, so offline is compared with "1" or "0".
        Cursor c = resolver.query(ArticleColumns.getContentUri(RSS), new String[]{"offline", "image", "full_content"},
                "_id = ?", new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        String[] row = {c.getString(0), c.getString(1), c.getString(2)};
        c.close();
        return row;
    }

    private void cache() throws Exception {
        // Completed by the manager's callback. get throws TimeoutException after 60 seconds if the
        // callback never runs.
        final CompletableFuture<Boolean> done = new CompletableFuture<>();
        OfflineCacheManager.getInstance().start(app, () -> done.complete(true));
        done.get(60, TimeUnit.SECONDS);
    }

    private void battery(int status) {
        // Sticky, so the manager's later battery status lookup sees this last value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void storesTheArticlePageAndItsImages() throws Exception {
        // No image is given, yet afterwards the image column holds the page's /img/top.png.
        // full_content keeps the article text but not the comments section, and /bytes/2000 from
        // the page is cached.
        long id = article("Flood", 1000, null);

        cache();
        String[] row = row(id);
        assertEquals("1", row[0]);
        assertEquals(url("/img/top.png"), row[1]);
        assertTrue(row[2].contains("two metres overnight"));
        assertFalse(row[2].contains("Comments"));
        assertTrue(ImageUtils.hasCachedImage(app, url("/bytes/2000")));
    }

    @Test
    public void anArticleWithoutContentDoesNotStopTheOthers() throws Exception {
        ContentValues noContent = new ContentValues();
        // This row has only a date and a source, no title or content. Its newer date of 2000 puts
        // it ahead of the Flood article.
        noContent.put("date", 2000);
        noContent.put("source_id", source);
        resolver.insert(ArticleColumns.getContentUri(RSS), noContent);
        long id = article("Flood", 1000, null);

        cache();
        assertEquals("1", row(id)[0]);
    }

    @Test
    public void sizeCapKeepsTheNewestArticlesImages() throws Exception {
        // A cap of 1, read by the manager as 1 MB according to the comment below.
        prefs.edit().putInt("OFFLINE_CACHE_SIZE", 1).apply();
        String[] images = new String[4];
        // Dates 4000 down to 3997 make images[0] the newest. Each image is pre-saved as 400000
        // bytes, so the running total is 400000, 800000, then 1200000 at images[2].
        for (int i = 0; i < 4; i++) {
            images[i] = url("/img/" + i + ".png");
            article("A" + i, 4000 - i, images[i]);
            FileUtils2.saveToExternalStorage(app, new byte[400000], ImageUtils.getImageFileName(images[i]));
        }

        cache();
        // Newest first: the third image crosses the 1 MB cap and is the last one kept.
        assertTrue(ImageUtils.hasCachedImage(app, images[0]));
        assertTrue(ImageUtils.hasCachedImage(app, images[2]));
        // images[3] existed before the run and is gone after it, so files beyond the cap are
        // removed. The page image /bytes/2000 is not added either.
        assertFalse(ImageUtils.hasCachedImage(app, images[3]));
        assertFalse(ImageUtils.hasCachedImage(app, url("/bytes/2000")));
    }

    @Test
    public void wifiAndChargingRules() throws Exception {
        long first = article("Flood", 1000, url("/img/a.png"));
        ComponentName wifiReceiver = new ComponentName(app, WifiReceiver.class);

        // Without Wi-Fi nothing is fetched and the Wi-Fi receiver is turned on.
        prefs.edit().putBoolean("OFFLINE_ONLY_ON_WIFI", true).apply();
        // No Wi-Fi network exists yet, so the run completes without fetching anything.
        cache();
        assertEquals("0", row(first)[0]);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(wifiReceiver));

        // Wi-Fi comes up with the last refresh recent: the receiver schedules the offline job and turns itself off.
        prefs.edit().putLong("last_updated", System.currentTimeMillis()).apply();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network with the shadow ConnectivityManager before the
        // connectivity broadcast is sent.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(wifiReceiver));
        // Jobs.run runs the job scheduled under this tag at once and returns its result. The
        // cached flag then shows the receiver scheduled a real offline pass.
        assertEquals(Job.Result.SUCCESS, Jobs.run("com.bridatra.palabre.OfflineJob"));
        assertEquals("1", row(first)[0]);

        // Charging only, while discharging: nothing; plugging in starts it.
        long second = article("Storm", 2000, url("/img/b.png"));
        prefs.edit().putBoolean("OFFLINE_ONLY_WHEN_CHARGING", true).apply();
        // With OFFLINE_ONLY_WHEN_CHARGING set, a discharging sticky status makes the run skip the
        // new article.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        cache();
        assertEquals("0", row(second)[0]);
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The power-connected start runs asynchronously. This polls up to 300 times at 100 ms,
        // about 30 seconds.
        for (int i = 0; i < 300 && "0".equals(row(second)[0]); i++)
            Thread.sleep(100);
        assertEquals("1", row(second)[0]);
    }
}
