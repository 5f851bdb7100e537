package com.bridatra.palabre.testing;

import java.lang.reflect.Field;

/** Robolectric gives each test a new application; the app's process-wide singletons are dropped after each test. */
public class Singletons {

    public static void reset() throws Exception {
        set(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        for (String name : new String[]{"com.bridatra.palabre.provider.PalabreDatabaseHelper",
                "com.bridatra.palabre.provider.widgets.WidgetsDatabase", "com.bridatra.palabre.sync.RefreshManager"})
            set(Class.forName(name), "instance");
        set(com.bridatra.palabre.sync.OfflineCacheManager.class, "INSTANCE");
        set(com.evernote.android.job.JobManager.class, "instance");
    }

    private static void set(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
