/*
 * Runs read-state sync work in order on one background HandlerThread. flush queues an
 * OutboxFlushTask, which reads ReadStore and queues ReadMarkRunnables and SyncActionRunnables
 * through the enqueue methods, so each piece of work runs in posting order on that thread. A
 * single lazily created instance holds the application context and a token that the runnables
 * share.
 */
package com.bridatra.palabre.core.cache;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bridatra.palabre.core.feedly.data.FeedlyToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReadOutbox {
    static final String tag = ReadOutbox.class.getSimpleName();
    private static final long flushIntervalMs = TimeUnit.MINUTES.toMillis(1);
    private static ReadOutbox instance;
    Context context;


    List<Runnable> pending = new ArrayList<>();

    private Handler handler;
    /**
     * Static, so the token loaded by the first runnable that needs it is reused by later runs; it
     * stays null until then.
     */
    static FeedlyToken feedlyToken;
    private Looper looper;

    private ReadOutbox() {
    }

    private ReadOutbox(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("FeedlyReadOutbox");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);
    }

    public static ReadOutbox getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, because the singleton
            // outlives any one component.
            instance = new ReadOutbox(context.getApplicationContext());
        }
        return instance;
    }

    public void flush() {
        post(new OutboxFlushTask(this));
    }

    final void enqueueFeedAction(ComponentName component, ArrayList<String> ids, String type, long timestamp, String extraId) {
        post(new SyncActionRunnable(this, timestamp, component, type, ids, extraId));
    }

    final void enqueueReadMarks(ComponentName component, boolean read, Set<String> ids) {
        post(new ReadMarkRunnable(this, ids, component, read));
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

}
