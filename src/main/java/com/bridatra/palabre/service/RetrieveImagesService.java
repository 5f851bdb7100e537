/*
 * Downloads and prunes cached article images in a background Android service. On creation it reads
 * the refresh interval and stops at once when it is zero. Otherwise it saves the newest article id
 * for the next run and starts a RefreshTask thread with the id saved by the previous run.
 * retrieveOfflineImages runs one download job per unread article on a three-thread pool,
 * queueImageRetrievals posts one ImagePostTask per newer article to a HandlerThread, and
 * cleanImageCache deletes files beyond the size budget. pendingCount is shared by these paths and
 * fires callback.onFinished when it reaches zero; EventBus network events can drop queued pool
 * jobs.
 */
package com.bridatra.palabre.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatra.palabre.account.Account;
import com.bridatra.palabre.account.AccountManager;
import com.bridatra.palabre.core.PreferenceKeys;
import com.bridatra.palabre.core.events.ConnectivityChangedEvent;
import com.bridatra.palabre.core.events.NetworkChangedEvent;
import com.bridatra.palabre.provider.article.ArticleCursor;
import com.bridatra.palabre.provider.article.ArticleQuery;
import com.bridatra.palabre.utils.DebugLog;
import com.bridatra.palabre.utils.FileSizeUtils;
import com.bridatra.palabre.utils.ImageCache;

import java.io.File;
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
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RetrieveImagesService extends Service {

    static final String TAG = RetrieveImagesService.class.getSimpleName();

    /**
     * Created anew by each retrieveOfflineImages call and null before the first one, which
     * cancelQueuedTasks checks for.
     */
    private ThreadPoolExecutor executor;

    /**
     * Set once work starts and cleared by finishService, so onCreate starts work only while it is
     * false.
     */
    private boolean running;
    SharedPreferences preferences;

    /**
     * Reset to 0 and false at the start of each offline retrieval.
     */
    long lastArticleId;
    boolean cancelled;

    /**
     * Count of jobs not yet finished, set by both retrieval methods and lowered by onTaskFinished
     * and cancelQueuedTasks; reaching zero ends the run.
     */
    int pendingCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the running check so the unregister in onDestroy always has a matching
        // registration.
        EventBus.getDefault().register(this);
        if (!running) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The interval is stored as a string of milliseconds; the default of two hours is
            // 7200000. A non-numeric value makes parseLong throw.
            long refreshInterval = Long.parseLong(preferences.getString("REFRESH_INTERVAL", String.valueOf(TimeUnit.HOURS.toMillis(2L))));
            // Zero means refreshing is turned off, so the service stops without starting any work.
            if (refreshInterval == 0) {
                finishService();
                return;
            }

            // Read before it is overwritten below, so the task gets the previous run's id. For
            // example, if 120 is saved and the newest article is 150, the task receives 120 and
            // 150 is stored for next time.
            final long lastImageId = preferences.getLong("LAST_ARTICLE_IMAGE_RETRIEVE", 0);

            // Remember the id of the most recent article to limit the next retrieval
            final ArticleCursor cursor = new ArticleQuery().query(getContentResolver(), new String[]{"_id"}, "date DESC LIMIT 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                preferences.edit().putLong("LAST_ARTICLE_IMAGE_RETRIEVE", cursor.getId()).apply();
            } else {
                // With no articles the saved id is left unchanged.
                if (DebugLog.isEnabled()) DebugLog.warn(TAG, "Unable to find a relevant id to limit the next image retrieval");
            }
            cursor.close();

            running = true;
            if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Start " + TAG + " service");
            // The work runs on its own thread so onCreate returns quickly on the main thread.
            new Thread(new RefreshTask(this, lastImageId), "refresh").start();
        }
    }

    /**
     * Retrieve all images for local articles in order to be used offline
     */
    final void retrieveOfflineImages(Context context, long limitId, ImageRetrievalCallback callback) {
        // Three fixed threads with an unbounded queue, so execute never rejects a job; letting
        // core threads time out lets the pool's threads end after 60 idle seconds.
        executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);

        final Set<ArticleImageJob> jobs = new HashSet<>();

        final List<Account> accounts = AccountManager.getInstance(context).getAccounts();
        for (final Account account : accounts) {
            // Articles of this account since offline mode was activated
            final ArticleQuery query = new ArticleQuery();
            // Only unread articles dated after offline mode was activated; a missing date defaults
            // to 0, the epoch, which matches every unread article.
            query
                    .read(false)
                    .and()
                    .dateAfter(new Date(preferences.getLong("OFFLINE_ACTIVATED_DATE", 0)));
            final ArticleCursor cursor = query.query(account.info.key, context.getContentResolver(),
                    new String[]{"_id", "link_url", "image", "content"}, "date DESC");
            if (cursor != null) {
                // The cursor starts before the first row, so each moveToNext advances to row i.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();

                    final ArticleImageJob job = new ArticleImageJob(this);

                    job.linkUrl = cursor.getLinkUrl();
                    job.content = cursor.getContent();
                    job.id = cursor.getId();
                    job.image = cursor.getImage();

                    job.accountKey = account.info.key;

                    // Retrieve other images in the HTML content
                    final Set<String> imageUrls = new HashSet<>();
                    // The article's main image plus every img src in its content go into one set,
                    // so a URL that appears twice is fetched once.
                    if (!TextUtils.isEmpty(job.image)) {
                        imageUrls.add(job.image);
                    }

                    // Null content is parsed as an empty string so doc.body() is still available.
                    final Document doc = Jsoup.parse(cursor.getContent() != null ? cursor.getContent() : "");
                    final Elements imageElements = doc.body().getElementsByTag("img");
                    String imageUrl;
                    for (Element element : imageElements) {
                        imageUrl = element.absUrl("src");
                        imageUrls.add(imageUrl);
                    }

                    job.imageUrls = imageUrls;

                    jobs.add(job);
                }

                cursor.close();
            }
        }

        cancelled = false;
        lastArticleId = 0;
        // The preference is in megabytes, 256 by default, which gives 268435456 bytes; the long
        // multipliers keep the product from overflowing int.
        final long maxSize = preferences.getInt(PreferenceKeys.CACHE_SIZE, 256) * 1024L * 1024L;

        // The count is set before any job is submitted, so finishing jobs cannot reach zero early.
        // With no jobs the callback fires right away and the loop below does nothing.
        pendingCount = jobs.size();
        final int total = jobs.size();
        if (pendingCount == 0) {
            callback.onFinished();
        }

        for (ArticleImageJob job : jobs) {
            executor.execute(new ImageDownloadRunnable(this, job, context, maxSize, callback, total));
        }
    }

    /**
     * Queue the image retrieval of the articles newer than the given id
     */
    final void queueImageRetrievals(Context context, final long limitId, ImageRetrievalCallback callback) {
        ArticleQuery query = new ArticleQuery();
        // Only articles whose id is greater than the limit are retrieved.
        query.addRaw("_id > ?", limitId);
        // Skip articles without content
        query.and().openParen().contentNot(new String[] {""})
            .or().contentNot((String[])null)
            .closeParen();
        final ArticleCursor cursor = query.query(context.getContentResolver());

        // Queue all tasks
        pendingCount = cursor.getCount();
        if (pendingCount == 0) {
            // Nothing retrieved, finish
            callback.onFinished();
        }

        // A new HandlerThread per call runs the posted tasks one at a time, in the order they were
        // posted.
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        boolean start = false;
        for (int i = 0; i < cursor.getCount(); i++) {
            try {
                cursor.moveToNext();
                final String linkUrl = cursor.getLinkUrl();
                final String html = cursor.getContent();
                final long id = cursor.getId();

                if (!start) {
                    start = true;
                    if (DebugLog.isEnabled()) DebugLog.debug(TAG, "Starting image retrieval with id: " + id);
                }

                // If reading the cursor throws, the catch below counts that row as finished so
                // pendingCount can still reach zero.
                handler.post(new ImagePostTask(this, linkUrl, html, id, context, callback));
            } catch (IllegalStateException | NullPointerException e) {
                // Cursor access failed, count this task as done
                onTaskFinished(callback);
            }
        }
        // Posted last, so the thread quits only after every ImagePostTask queued before it has
        // run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                thread.quit();
            }
        });
        // Each task received copies of the row values, so the cursor can be closed while tasks are
        // still pending.
        cursor.close();
    }

    final void onTaskFinished(ImageRetrievalCallback callback) {
        boolean done;
        synchronized (this) {
            // Decremented under the lock because jobs finish on several threads at once; the
            // callback runs outside the lock.
            done = --pendingCount == 0;
        }
        if (done) {
            callback.onFinished();
        }
    }

    /**
     * Remove images from the cache not corresponding to recent articles
     */
    final void cleanImageCache(Context context, ImageRetrievalCallback callback) {
        // Compute cache size
        final long maxSize = preferences.getInt(PreferenceKeys.CACHE_SIZE, 256) * 1024L * 1024L;
        // Below the budget, nothing is deleted.
        if (FileSizeUtils.getFolderSize(ImageCache.getDirectory(context)) < maxSize) {
            callback.onFinished();
            return;
        }

        // Articles come newest first, so the kept set fills with images from recent articles. The
        // image that pushes the total past maxSize is still kept, and then the scan stops.
        final ArticleCursor cursor = new ArticleQuery()
                .query(context.getContentResolver(), new String[] { "image", "content" }, "date DESC");
        final Set<String> keptImages = new HashSet<>();

        long total = 0;
        whileLoop:
        while (cursor.moveToNext()) {
            final String articleImage = cursor.getImage();
            if (!TextUtils.isEmpty(articleImage)) {
                final File file = ImageCache.getImageFile(context, articleImage);
                // Paths are deduplicated so an image shared by several articles is counted once.
                if (file != null && !keptImages.contains(file.getPath())) {
                    keptImages.add(file.getPath());
                    total += file.length();
                    if (total > maxSize) {
                        break whileLoop;
                    }
                }
            }

            // Try to retrieve all the other images in the content
            final Document doc = Jsoup.parse(cursor.getContent() != null ? cursor.getContent() : "");
            Elements imageElements = doc.body().getElementsByTag("img");
            String imageUrl;
            File imageFile;
            for (Element element : imageElements) {
                imageUrl = element.absUrl("src");
                imageFile = ImageCache.getImageFile(context, imageUrl);
                if (imageFile != null && !keptImages.contains(imageFile.getPath())) {
                    keptImages.add(imageFile.getPath());
                    total += imageFile.length();
                    if (total > maxSize) {
                        break whileLoop;
                    }
                }
            }
        }
        cursor.close();

        total = 0;
        for (String keptImage : keptImages) {
            total += new File(keptImage).length();
        }

        // Delete not used files in the cache
        final File[] cachedFiles = ImageCache.getDirectory(context).listFiles();
        // listFiles returns null when the directory cannot be read.
        if (cachedFiles != null) {
            for (File cachedFile : cachedFiles) {
                if (!keptImages.contains(cachedFile.getPath())) {
                    cachedFile.delete();
                }
            }
        }
        callback.onFinished();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void finishService() {
        running = false;
        // stopSelf asks the system to stop the service, which then calls onDestroy.
        stopSelf();
        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "End of " + TAG + " service");
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(NetworkChangedEvent event) {
        // When loading on mobile networks is turned off (it is allowed by default), each network
        // change drops the queued downloads.
        if (!preferences.getBoolean(PreferenceKeys.LOAD_IMAGES_ON_MOBILE_NETWORK, true)) {
            cancelQueuedTasks();
        }
    }

    public void cancelQueuedTasks() {
        if (executor != null) {
            final BlockingQueue<Runnable> queue = executor.getQueue();
            final List<Runnable> runnables = new ArrayList<>();
            queue.drainTo(runnables);
            // drainTo removes only jobs that have not started, so running jobs still finish and
            // count down. For example, with 10 pending, 3 running and 7 queued, pendingCount
            // becomes 3.
            pendingCount -= runnables.size();
            for (Runnable runnable : runnables) {
                executor.remove(runnable);
            }
        }
        // When nothing is left in flight, the service ends here.
        if (pendingCount == 0) {
            finishService();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ConnectivityChangedEvent event) {
        // When LOAD_IMAGES_ON_ROAMING is true (false by default), each connectivity change drops
        // the queued downloads.
        if (preferences.getBoolean(PreferenceKeys.LOAD_IMAGES_ON_ROAMING, false)) {
            cancelQueuedTasks();
        }
    }

}
