package com.bridatra.palabre.testing;

import com.bridatra.palabre.sync.OfflineCacheManager;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric gives each test a new application; the app's process-wide singletons are dropped after each test,
 * once the offline cache's downloads (which post to the event bus) are over.
 */
public class Singletons {

    public static void reset() throws Exception {
        ExecutorService downloads = (ExecutorService) get(OfflineCacheManager.getInstance(), "executor");
        if (downloads != null) {
            downloads.shutdown();
            downloads.awaitTermination(60, TimeUnit.SECONDS);
        }
        set(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        for (String name : new String[]{"com.bridatra.palabre.provider.PalabreDatabaseHelper",
                "com.bridatra.palabre.provider.widgets.WidgetsDatabase", "com.bridatra.palabre.sync.RefreshManager"})
            set(Class.forName(name), "instance");
        set(OfflineCacheManager.class, "INSTANCE");
        // A refresh that a test left running must not refuse the next test's refresh.
        Field refreshing = Class.forName("com.bridatra.palabre.sync.RefreshManager").getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        refreshing.set(null, new java.util.concurrent.atomic.AtomicBoolean());
        set(com.evernote.android.job.JobManager.class, "instance");
        set(com.bridatra.palabre.PalabreApplication.class, "sCurrentExtension");
        com.bridatra.palabre.core.feedly.FeedlyClient.clearService();
        com.bridatra.palabre.core.feedly.FeedlyClient.clearToken();
        set(com.bridatra.palabre.core.network.ApiClient.class, "instance");
        set(com.bridatra.palabre.core.palabreapi.ApiClient.class, "instance");
        set(com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox.class, "instance");
        set(com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox.class, "cachedToken");
        set(com.bridatra.palabre.core.readoutbox.ReadOutboxStore.class, "instance");
        set(com.bridatra.palabre.PalabreApplication.class, "defaultExtension");
    }

    private static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
