package com.bridatra.palabre.testing;

import com.bridatra.palabre.sync.OfflineCacheManager;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric gives each test a new application; the app's process-wide singletons are dropped, once a refresh and
 * the offline cache's downloads (which post to the event bus) that a test left running are over.
 */
public class Singletons {

    public static void reset() throws Exception {
        ExecutorService downloads = (ExecutorService) get(OfflineCacheManager.getInstance(), "executor");
        if (downloads != null) {
            downloads.shutdown();
            downloads.awaitTermination(60, TimeUnit.SECONDS);
        }
        // A refresh that a test left running ends first (it updates widgets and notifies when it's done).
        Field field = com.bridatra.palabre.sync.RefreshManager.class.getDeclaredField("refreshing");
        field.setAccessible(true);
        AtomicBoolean refreshing = (AtomicBoolean) field.get(null);
        for (int i = 0; i < 300 && refreshing.get(); i++)
            Thread.sleep(100);
        refreshing.set(false);
        set(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        for (String name : new String[]{"com.bridatra.palabre.provider.PalabreDatabaseHelper",
                "com.bridatra.palabre.provider.widgets.WidgetsDatabase", "com.bridatra.palabre.sync.RefreshManager"})
            set(Class.forName(name), "instance");
        set(OfflineCacheManager.class, "INSTANCE");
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
        // FileProvider keeps each authority's roots, which lie in the previous test's folders.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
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
