/*
 * Exercises ReadOutboxStore: adds read ids, saved ids, a read mark and a read-below time, waits
 * for the outbox thread, then nulls the singleton so a new store must load what was written to the
 * preferences. Removals are checked on the reloaded data object, and removing the extension's
 * entry leaves an empty JSON object under READ_DATA.
 */
package com.bridatra.palabre.core.readoutbox;

import android.app.Application;
import android.content.ComponentName;
import android.preference.PreferenceManager;

import com.bridatra.palabre.extension.ExtensionComponents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Pending read and saved marks, queued on the outbox thread and kept in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadOutboxStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries are keyed by this component's flattened string.
     */
    private final ComponentName feedly = ExtensionComponents.FEEDLY;

    @After
    public void resetStore() throws Exception {
        // Nulls the static singleton so the next getInstance builds a new store from the
        // preferences; it also runs after the test.
        Field instance = ReadOutboxStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Tasks run in order on the outbox thread, so a latch posted last waits for all before it. */
    private void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        FeedlyReadOutbox.getInstance(app).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Five seconds at most for the queue to reach the latch.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void marksAreQueuedKeptAcrossRestartsAndCleared() throws Exception {
        ReadOutboxStore store = ReadOutboxStore.getInstance(app);
        store.addReadArticle(feedly, "e1");
        // The duplicate collapses, as the read ids are compared as a set.
        store.addReadArticles(feedly, Arrays.asList("e2", "e2"));
        store.addSavedArticles(feedly, Collections.singletonList("s1"));
        store.addReadMark(feedly, "12", 500L);
        store.markReadBelow(feedly, 800L);
        // Ignored: after 800 then 300 the kept time is 800, so a lower time does not replace a
        // higher one.
        store.markReadBelow(feedly, 300L);
        // An empty id is not kept; the read ids end as e1 and e2 only.
        store.addReadArticle(feedly, "");
        drain();

        // A new store reads back what the first one saved.
        resetStore();
        ReadOutboxExtensionData data = ReadOutboxStore.getInstance(app).getEntries().get(feedly.flattenToString());
        assertEquals(new HashSet<>(Arrays.asList("e1", "e2")), data.getReadIds());
        assertEquals(Collections.singleton("s1"), data.getIdsToMarkAsSaved());
        assertEquals(1, data.getReadTimestamps().size());
        assertEquals(800L, data.getTimestamp());

        // The checks on data below expect the store's clears to change that same object in place.
        store = ReadOutboxStore.getInstance(app);
        store.clearReadArticles(feedly);
        store.removeReadMark(feedly, "12");
        // Resetting brings the read-below time back to 0.
        store.resetReadMark(feedly);
        drain();
        assertTrue(data.getReadIds().isEmpty());
        assertTrue(data.getReadTimestamps().isEmpty());
        assertEquals(0L, data.getTimestamp());
        // Clearing read marks leaves the saved ids alone.
        assertEquals(Collections.singleton("s1"), data.getIdsToMarkAsSaved());

        store.removeEntries(feedly);
        drain();
        assertTrue(store.getEntries().isEmpty());
        // With the only extension removed, the preferences hold an empty JSON object.
        assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(app).getString("READ_DATA", ""));
    }
}
