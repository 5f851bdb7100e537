/*
 * Runs one offline-caching pass in the background: it first fills in missing image URLs for
 * articles newer than the previous pass, then fetches full article text and images, and finally
 * trims the image folder to the configured size. The steps are chained through DoneCallback:
 * fetchThumbnails, then downloadArticles, then cleanCache, then stop, which tells the
 * FinishListener. Both fetch steps use the shared pendingCount counter, and onTaskDone fires the
 * next step when it reaches zero. start must run before cancelIfNotCharging, because preferences
 * is only assigned there.
 */
package com.bridatra.palabre.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.CursorIndexOutOfBoundsException;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.CacheStatusEvent;
import com.bridatra.palabre.core.feed.ArticleImageFinder;
import com.bridatra.palabre.core.network.HttpClient;
import com.bridatra.palabre.data.Article2;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.article.ArticleUpdateBuilder;
import com.bridatra.palabre.receiver.WifiReceiver;
import com.bridatra.palabre.util.AppException;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.FileUtils2;
import com.bridatra.palabre.util.ImageUtils;

import okhttp3.Request;
import okhttp3.Response;

import de.a.a.JResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Offline data manager
 */
public class OfflineCacheManager {

    /**
     * Used both as the log tag and as the name of the thumbnail HandlerThread.
     */
    private static final String TAG = "b";

    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static OfflineCacheManager INSTANCE;
    private SharedPreferences preferences;

    /**
     * Number of queued tasks in the current step that have not yet finished. It is set at the
     * start of each fetch step, lowered by onTaskDone and by cancelPending, and read for progress
     * events.
     */
    private int pendingCount = 0;
    private boolean running;
    /**
     * A new pool is created on every downloadArticles call; cancelPending only reaches the most
     * recent one.
     */
    private ThreadPoolExecutor executor;
    /**
     * Shared by all download tasks of one pass. Once set, later tasks skip the image work but
     * still store the article text.
     */
    private boolean sizeLimitReached;
    private long bytesDownloaded;

    /**
     * Kept after stop, so any later stop call notifies the same listener again.
     */
    private FinishListener listener;

    private OfflineCacheManager() {
    }

    public static OfflineCacheManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OfflineCacheManager();
        }
        return INSTANCE;

    }

    /**
     * Looks up a thumbnail URL for each article above the given id whose image column is empty or
     * null, and writes the URL back to that row. The work runs one row at a time on a dedicated
     * HandlerThread. callback runs once every row has been handled.
     */
    private void fetchThumbnails(final Context context, final long lastArticleImageId, final DoneCallback callback) {
        // retrieve article images
        ArticleSelection sel = new ArticleSelection();
        sel.whereRaw("_id > ?", lastArticleImageId);
        sel.and().openGroup().whereImage("").or().whereImage((String[]) null).closeGroup();

        final ArticleCursor ac = sel.query(context.getContentResolver());
        // The counter is set before any task is posted, so a task that finishes early cannot bring
        // it to zero too soon.
        pendingCount = ac.getCount();
        // With no matching rows no task is posted, so this is the only path that moves the chain
        // on.
        if (pendingCount == 0) callback.onDone();
        HandlerThread threadImageRetriever = new HandlerThread(TAG);
        threadImageRetriever.start();
        Handler imageHandler = new Handler(threadImageRetriever.getLooper());
        boolean first = false;
        for (int i = 0; i < ac.getCount(); i++) {
            try {
                ac.moveToNext();
                // Values are copied out of the cursor here, because the cursor is closed before
                // the posted tasks run.
                final String linkUrl = ac.getLinkUrl();
                final String content = ac.getContent();
                final long articleId = ac.getId();
                if (!first) {
                    first = true;
                    if (AppLog.isLoggingReady())
                        AppLog.info(TAG, "Starting image retrieval with id: " + articleId);
                }
                imageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String imageUrl = null;
                        if (!TextUtils.isEmpty(content)) {
                            try {
                                // A StackOverflowError from the search is swallowed; imageUrl
                                // stays null and the row is logged as having no thumbnail.
                                imageUrl = ArticleImageFinder.findImage(content, linkUrl);
                            } catch (StackOverflowError ignored) {
                            }
                            if (!TextUtils.isEmpty(imageUrl)) {
                                ArticleUpdateBuilder update = new ArticleUpdateBuilder();
                                update.setImage(imageUrl);
                                ArticleSelection upSel = new ArticleSelection();
                                upSel.whereId(articleId);
                                update.update(context.getContentResolver(), upSel);
                            } else if (AppLog.isLoggingReady()) {
                                AppLog.debug(TAG, "No thumbnail for: " + articleId);
                            }
                        }
                        // Every posted task counts down, with or without an image, so the step
                        // always completes.
                        onTaskDone(callback);
                    }
                });
            } catch (IllegalStateException | NullPointerException | CursorIndexOutOfBoundsException e) {
                // A row that cannot be read still counts as handled; otherwise pendingCount would
                // never reach zero.
                onTaskDone(callback);
            }
        }
        ac.close();
        // quitSafely lets the tasks already posted run before the looper ends.
        threadImageRetriever.quitSafely();
    }

    /**
     * Does nothing until the image folder reaches the size limit. Then it keeps the images of the
     * newest articles up to that limit and deletes every other file in the folder. Example: limit
     * 256 MB, newest-first file sizes 200, 50 and 40 MB. The running total goes 200, 250, 290. The
     * 40 MB file is added before the check, so all three files are kept.
     */
    private void cleanCache(final Context context, final DoneCallback callback) {
        long currentSize = FileUtils2.getDirectorySize(ImageUtils.getImagesDir(context));
        // The setting is in megabytes. Multiplying by 1024L makes the result a long, so large
        // values cannot overflow an int. The default 256 gives 268,435,456 bytes.
        long maxSize = preferences.getInt(PrefKeys.OFFLINE_CACHE_SIZE_KEY, 256) * 1024L * 1024L;

        if (currentSize < maxSize) {
            callback.onDone();
            return;
        }

        ArticleSelection selection = new ArticleSelection();
        ArticleCursor ac = selection.query(context.getContentResolver(), new String[]{"image", "content"}, "date DESC");

        Set<String> toKeep = new HashSet<>();
        long size = 0L;
        while (ac.moveToNext()) {
            String img = ac.getImage();
            File f;
            if (!TextUtils.isEmpty(img)) {
                f = ImageUtils.findCachedImage(context, img);
                if (f != null) {
                    // A file used by several articles is counted once, because kept paths are
                    // compared by their path text.
                    if (!toKeep.contains(f.getPath())) {
                        toKeep.add(f.getPath());
                        size += f.length();
                        if (size > maxSize) {
                            break;
                        }
                    }
                }
            }
            // Images inside the article HTML are kept as well as the stored thumbnail. A null
            // content is parsed as an empty document.
            Document doc = Jsoup.parse(ac.getContent() != null ? ac.getContent() : "");
            boolean noBreak = true;
            Elements imgs = doc.body().getElementsByTag("img");
            for (org.jsoup.nodes.Element imgElement : imgs) {
                f = ImageUtils.findCachedImage(context, imgElement.absUrl("src"));
                if (f != null) {
                    if (!toKeep.contains(f.getPath())) {
                        toKeep.add(f.getPath());
                        size += f.length();
                        if (size > maxSize) {
                            noBreak = false;
                            break;
                        }
                    }
                }
            }
            // Passes the size-limit break from the inner loop out to the outer article loop.
            if (!noBreak) break;
        }
        ac.close();

        for (String filePath : toKeep) {
            File file = new File(filePath);
            file.length();
        }

        File[] imageFiles = ImageUtils.getImagesDir(context).listFiles();
        if (imageFiles != null) {
            for (File file : imageFiles) {
                if (!toKeep.contains(file.getPath())) {
                    // Compared by path text, so a file is kept only if its path matches a path
                    // returned by findCachedImage exactly.
                    file.delete();
                }
            }
        }
        callback.onDone();
    }

    /**
     * Decrements under the instance lock so pool threads and cancelPending don't lose updates.
     * Only the call that brings the count to exactly zero fires the callback, and it does so
     * outside the lock.
     */
    private void onTaskDone(DoneCallback callback) {
        boolean done;
        synchronized (this) {
            done = --pendingCount == 0;
        }
        if (done) callback.onDone();
    }

    /**
     * Gathers every article that is not yet marked offline from each registered extension's
     * provider. Each article is queued on a three-thread pool, which extracts the full text,
     * stores it, and downloads the article's uncached images.
     */
    private void downloadArticles(final Context context, final long lastArticleImageId, final DoneCallback callback) {
        executor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets all three threads end after 60 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        Set<PendingArticle> pendingArticles = new HashSet<>();
        for (ExtensionRegistry.DataStoreItem entry : ExtensionRegistry.getInstance(context).getExtensions()) {

            // articles of this source not yet cached offline
            ArticleSelection sel = new ArticleSelection();
            // Only articles dated after the moment offline mode was turned on qualify. With no
            // stored date the bound is 0.
            sel.whereOffline(false)
                    .and()
                    .whereDateAfter(new Date(preferences.getLong("OFFLINE_ACTIVATED_DATE", 0)));

            final ArticleCursor ac = sel.query(
                    entry.contentAuthority,
                    context.getContentResolver(),
                    new String[]{
                            "_id", "link_url", "image", "content"
                    },
                    "date DESC");
            // A provider that returns no cursor is skipped, and its articles are not queued.
            if (ac == null) {
                continue;
            }
            for (int i = 0; i < ac.getCount(); i++) {
                ac.moveToNext();
                PendingArticle pending = new PendingArticle();
                // thumbnailUrl holds the article's link, which is the page the task fetches. title
                // holds the stored image column.
                pending.thumbnailUrl = ac.getLinkUrl();
                pending.html = ac.getContent();
                pending.rowId = ac.getId();
                pending.title = ac.getImage();
                pending.sourceId = entry.contentAuthority;
                pending.imageUrls = new HashSet<>();
                String currentImage = pending.title;
                if (!TextUtils.isEmpty(currentImage)) {
                    pending.imageUrls.add(currentImage);
                }
                // Images already present in the feed HTML are added to the download list before
                // extraction.
                Document doc = Jsoup.parse(pending.html != null ? pending.html : "");
                Elements imgs = doc.body().getElementsByTag("img");
                for (org.jsoup.nodes.Element imgElement : imgs) {
                    pending.imageUrls.add(imgElement.absUrl("src"));
                }
                pendingArticles.add(pending);
            }
            ac.close();
        }

        // Cleared for each pass so a limit reached earlier does not block this one.
        sizeLimitReached = false;
        bytesDownloaded = 0;
        final long maxSize = preferences.getInt(PrefKeys.OFFLINE_CACHE_SIZE_KEY, 256) * 1024L * 1024L;

        pendingCount = pendingArticles.size();
        final int total = pendingArticles.size();
        // With nothing to do, the callback fires at once, because no task will ever call
        // onTaskDone.
        if (pendingCount == 0) callback.onDone();
        for (final PendingArticle pendingArticle : pendingArticles) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    de.a.a.HtmlFetcher contentExtractor = new de.a.a.HtmlFetcher();
                    try {
                        // first 50 characters of text, passed to the extractor
                        Document doc = Jsoup.parse(pendingArticle.html);
                        Elements paras = doc.getElementsByTag("p");
                        org.jsoup.nodes.Element firstPara = (paras.size() > 0) ? paras.first() : null;
                        String firstParaText = null;
                        // Passes up to the first 50 characters of the body text, or else of the
                        // first paragraph, to the extractor. A 120-character body gives its first
                        // 50; a 30-character body is passed whole.
                        if (doc.body() != null && doc.body().hasText()) {
                            firstParaText = doc.body().text().substring(0, Math.min(doc.body().text().length(), 50));
                        } else if (firstPara != null && firstPara.hasText()) {
                            firstParaText = firstPara.text().substring(0, Math.min(firstPara.text().length(), 50));
                        }
                        // Any failure from here to the catch, including a null result or a
                        // database error, is swallowed. The task then goes on to download whatever
                        // image URLs it has gathered so far.
                        JResult article = contentExtractor.fetchAndExtract(pendingArticle.thumbnailUrl, 40000, true, firstParaText);

                        ArticleUpdateBuilder updateBuilder = new ArticleUpdateBuilder();
                        String content = article.getTopNode().outerHtml();
                        updateBuilder.setFullContent(content);
                        updateBuilder.setOffline(true);
                        final ArticleSelection upSel = new ArticleSelection();
                        upSel.whereId(pendingArticle.rowId);
                        updateBuilder.update(pendingArticle.sourceId, context.getContentResolver(), upSel);

                        if (!sizeLimitReached) {
                            // Sets the extracted lead image only when the article had no image of
                            // its own.
                            if (TextUtils.isEmpty(pendingArticle.title) && !TextUtils.isEmpty(article.getImageUrl())) {
                                updateBuilder.setImage(article.getImageUrl());
                                updateBuilder.update(pendingArticle.sourceId, context.getContentResolver(), upSel);
                            }

                            // collect images from the extracted content
                            Document doc2 = Jsoup.parse(content);
                            Elements imgs = doc2.body().getElementsByTag("img");
                            for (org.jsoup.nodes.Element imgElement : imgs) {
                                String imageUrl2 = imgElement.absUrl("src");
                                if (!TextUtils.isEmpty(imageUrl2)) {
                                    // A URL beginning with // gets http: in front so the HTTP
                                    // client can request it.
                                    if (imageUrl2.startsWith("//")) {
                                        imageUrl2 = "http:" + imageUrl2;
                                    }
                                    pendingArticle.imageUrls.add(imageUrl2);
                                }
                            }

                            // drop empty URLs and blocked hosts
                            Set<String> dyingImages = new HashSet<>();
                            for (String imageUrl2 : pendingArticle.imageUrls) {
                                // Empty URLs, including empty absUrl results for img tags with
                                // unresolvable src, are removed along with blocked hosts.
                                if (ImageUtils.isBlockedHost(imageUrl2) || TextUtils.isEmpty(imageUrl2)) {
                                    dyingImages.add(imageUrl2);
                                }
                            }
                            pendingArticle.imageUrls.removeAll(dyingImages);
                        }
                    } catch (Throwable ignored) {
                    }

                    // download the article images not yet cached
                    if (!sizeLimitReached) {
                        // Downloads only images that are not already cached. A non-2xx response,
                        // an I/O error or a malformed URL skips that image and moves on to the
                        // next.
                        for (String img : pendingArticle.imageUrls) {
                            if (!ImageUtils.hasCachedImage(context, img)) {
                                try {
                                    if (img.startsWith("//")) {
                                        img = "http:" + img;
                                    }
                                    Request request = new Request.Builder()
                                            .url(img)
                                            .build();
                                    Response response = HttpClient.getInstance().getClient().newCall(request).execute();
                                    if (!response.isSuccessful()) {
                                        response.close();
                                        continue;
                                    }
                                    byte[] imgData = response.body().bytes();
                                    if (imgData != null) {
                                        FileUtils2.saveToExternalStorage(context, imgData, ImageUtils.getImageFileName(img));
                                        if (imgData.length > 0) {
                                            // The byte total spans all tasks in the pass and is
                                            // compared against the same limit that cleanCache
                                            // uses.
                                            bytesDownloaded += imgData.length;
                                        }
                                    }
                                } catch (IOException | IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (AppException e) {
                                    // A save failure reported as AppException is recorded in
                                    // preferences for other parts of the app.
                                    preferences.edit().putBoolean("OFFLINE_CACHE_FAILED", true).apply();
                                }
                            }
                        }

                        // The check runs only after this task's images are stored. Tasks already
                        // running may still add more before they see the flag.
                        if (bytesDownloaded > maxSize) {
                            sizeLimitReached = true;
                        }
                    }

                    // Counts down first, so the progress event shows how many tasks remain out of
                    // the total.
                    onTaskDone(callback);
                    // Posted as sticky, so a subscriber that registers later still receives the
                    // latest progress.
                    EventBus.getDefault().postSticky(new CacheStatusEvent(pendingCount, total));
                }
            });
        }
    }

    /**
     * When offline caching is limited to wifi (the default), queued downloads are dropped at app
     * start.
     */
    public void onAppStart(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PrefKeys.OFFLINE_ONLY_ON_WIFI_KEY, true)) {
            cancelPending();
        }
    }

    /**
     * Starts a pass unless one is running; in that case the listener is told at once. Every path,
     * including the early exits, ends in listener.onFinished through stop.
     */
    public void start(final Context context, final FinishListener listener) {
        if (listener == null) throw new IllegalStateException("Cannot start without listener");
        if (running) {
            listener.onFinished();
            return;
        }

        this.listener = listener;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as text in milliseconds; the default is two hours, 7,200,000 ms.
        // A value of 0 turns the pass off.
        long refreshMs = Long.parseLong(preferences.getString("REFRESH_INTERVAL", String.valueOf(TimeUnit.HOURS.toMillis(2L))));
        if (refreshMs == 0) {
            stop();
            return;
        }

        // remember last article id
        final long lastArticleImageId = preferences.getLong("LAST_ARTICLE_IMAGE_RETRIEVE", 0);
        // Saves the newest article's id as the marker for the next pass. This pass still uses the
        // value read just before.
        ArticleSelection sel3 = new ArticleSelection();
        ArticleCursor ac3 = sel3.query(context.getContentResolver(), new String[]{BaseColumns._ID}, "date DESC LIMIT 1");
        if (ac3.getCount() > 0) {
            ac3.moveToFirst();
            preferences.edit().putLong("LAST_ARTICLE_IMAGE_RETRIEVE", ac3.getId()).apply();
        } else if (AppLog.isLoggingReady()) {
            AppLog.error(TAG, "Unable to find a relevant id to limit the next image retrieval");
        }
        ac3.close();

        running = true;
        if (AppLog.isLoggingReady())
            AppLog.info(TAG, "Start " + TAG + " service");

        // The whole chain runs off the caller's thread; each callback then runs on whichever
        // thread finished the step before it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchThumbnails(context, lastArticleImageId, new DoneCallback() {
                    @Override
                    public void onDone() {
                        // Only the thumbnail step runs when offline mode is off.
                        if (!preferences.getBoolean("ENABLE_OFFLINE", false)) {
                            stop();
                        } else {
                            // enable wifi broadcast
                            if (preferences.getBoolean(PrefKeys.OFFLINE_ONLY_ON_WIFI_KEY, true) && !PalabreApplication.isWifiConnected(context)) {
                                if (AppLog.isLoggingReady())
                                    AppLog.info(TAG, "Skipping because wifi is not enabled");
                                if (AppLog.isLoggingReady())
                                    AppLog.info(TAG, "WifiReceiver enabled");
                                // Turns on the WifiReceiver component so a later wifi connection
                                // can bring caching back. DONT_KILL_APP keeps the running process
                                // alive.
                                ComponentName receiver = new ComponentName(context.getApplicationContext(), WifiReceiver.class);
                                PackageManager pm = context.getPackageManager();
                                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                stop();
                                return;
                            } else if (preferences.getBoolean(PrefKeys.OFFLINE_ONLY_WHEN_CHARGING_KEY, false)) {
                                // check if charging
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                // Passing a null receiver returns the last sticky battery
                                // broadcast without registering anything.
                                Intent batteryStatus = context.registerReceiver(null, ifilter);
                                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                // A full battery counts as charging, so a device left on the
                                // charger at 100% still caches.
                                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                        status == BatteryManager.BATTERY_STATUS_FULL;

                                if (!isCharging) {
                                    if (AppLog.isLoggingReady())
                                        AppLog.info(TAG, "Skipping because battery not charging");
                                    stop();
                                    return;
                                }
                            }

                            // Cache cleanup runs only after the downloads, so newly saved images
                            // count toward the size check.
                            downloadArticles(context, lastArticleImageId, new DoneCallback() {
                                @Override
                                public void onDone() {
                                    cleanCache(context, new DoneCallback() {
                                        @Override
                                        public void onDone() {
                                            stop();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        }, "refresh").start();

    }

    /**
     * Clears the running flag and notifies the listener. It is called on every exit path,
     * including early skips.
     */
    public void stop() {
        running = false;
        if (AppLog.isLoggingReady())
            AppLog.info(TAG, "End of " + TAG + " service");
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Removes only the tasks still waiting in the queue; tasks that are already running finish.
     * Example: 15 tasks pending, 3 running and 12 queued. Draining removes 12, which leaves 3. The
     * last running task then reaches zero and moves on to cleanCache.
     */
    public void cancelPending() {
        if (executor != null) {
            BlockingQueue<Runnable> queue = executor.getQueue();
            List<Runnable> list = new ArrayList<>();
            // drainTo empties the queue in one step, so the count subtracted matches exactly the
            // tasks taken out.
            queue.drainTo(list);
            synchronized (this) {
                pendingCount -= list.size();
            }
            for (Runnable task : list) {
                executor.remove(task);
            }
        }
        // If nothing is left running, no task will ever call onTaskDone, so the pass is ended here
        // and cleanCache is skipped.
        if (pendingCount == 0 && running) {
            stop();
        }
    }

    /**
     * Does not read the battery itself. While a pass is running and the charging-only setting is
     * on, it cancels the queued tasks.
     */
    public void cancelIfNotCharging() {
        if (running && preferences.getBoolean(PrefKeys.OFFLINE_ONLY_WHEN_CHARGING_KEY, false)) {
            cancelPending();
        }
    }

    /**
     * Holds one article's work for the download step; imageUrls is filled before the task is
     * queued and then extended by that task.
     */
    private class PendingArticle extends Article2 {
        public String html;
        public String sourceId;
        public Set<String> imageUrls;
    }

    /**
     * Links one step of the pass to the next.
     */
    private interface DoneCallback {
        void onDone();
    }

    /**
     * Called through stop when a pass ends or is refused.
     */
    public interface FinishListener {
        void onFinished();
    }
}
