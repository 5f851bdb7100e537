package com.bridatra.palabre.testing;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.extension.ExtensionRegistry;

import java.lang.reflect.Field;

/** While PalabreApplication's start can't run here: only the state the screens read. */
public class TestApp extends PalabreApplication {
    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"sInstance"}) {
                Field f = PalabreApplication.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, this);
            }
            for (Class<?> c : new Class<?>[]{ExtensionRegistry.class, com.bridatra.palabre.data.HistoryStore.class,
                    com.bridatra.palabre.provider.PalabreDatabaseHelper.class, com.bridatra.palabre.provider.widgets.WidgetsDatabase.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ExtensionRegistry.getInstance(this).loadExtensions();
        try {
            Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
