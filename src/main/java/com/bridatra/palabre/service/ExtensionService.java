/*
 * Runs article actions and feed refreshes against extensions through one ExtensionConnector. A
 * save, read or read-as-of start intent connects to the one extension named in the intent, each
 * with its own callback. A refresh intent, or one with no action, connects to the named extension
 * or to each active extension except the FEEDLY and RSS components, under a timed partial wake
 * lock. onCreate registers the service as a registry listener and schedules stopRunnable a minute
 * later, and extension changes are debounced through componentHandler. Binding with the bind
 * action returns an ExtensionBinder, unbinding stops the service, and onDestroy clears pending
 * change messages, unregisters the listener and disconnects.
 */
package com.bridatra.palabre.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bridatra.palabre.R;

import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionConnector;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.util.AppLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that receives and handles save/read actions on articles and sends them to the extension.
 * Can also fetch extension feeds on demand.
 */
public class ExtensionService extends Service implements ExtensionRegistry.ExtensionChangeListener {

    private final static String TAG = ExtensionService.class.getSimpleName();

    /**
     * Bound to the main looper, so stopRunnable runs on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay from onCreate until stopRunnable runs: 60000 ms, one minute.
     */
    private final long startDelayMillis = 60000;
    /**
     * Timeout passed to acquire, so each wake lock releases itself after two minutes even if no
     * release call is made.
     */
    private final long wakeLockTimeoutMillis = 120000;
    /**
     * Token for the scheduled stop; it is boxed to an Integer and can be used to find or remove
     * that post by token.
     */
    private final int startToken = 700;

    ExtensionRegistry extensionManager;
    private ExtensionConnector extensionConnector;
    /**
     * Set to zero in onCreate before the connector and its listener are built.
     */
    AtomicInteger activeRequests;
    PowerManager.WakeLock wakeLock;
    /**
     * Set to true each time a refresh start intent arrives; nothing in this class clears it.
     */
    boolean refreshRequested = false;

    final Runnable stopRunnable = new ServiceStopTask(this);

    @Override public void onCreate() {
        super.onCreate();

        extensionManager = ExtensionRegistry.getInstance(this);
        extensionManager.addListener(this);
        activeRequests = new AtomicInteger();
        activeRequests.set(0);
        // The counter already exists when the listener that receives this service is built.
        extensionConnector = new ExtensionConnector(this,
                new ActivityCounterListener(this));

        // Measured on the uptime clock, which stops during deep sleep, so the delay can last
        // longer than a minute of wall time.
        handler.postAtTime(stopRunnable, startToken, SystemClock.uptimeMillis()
                + startDelayMillis);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending message and callback, so no debounced change message
        // is handled after destruction.
        componentHandler.removeCallbacksAndMessages(null);
        extensionManager.removeListener(this);
        extensionConnector.disconnect();
    }

    /**
     * Created when the object is constructed, which is before onCreate, so it exists before any
     * change can be reported.
     */
    private StopHandler componentHandler = new StopHandler(this);

    @Override
    public void onExtensionChanged(ComponentName extension) {
        // Debounce: each change drops the pending message and posts a new one 1.5 s later, so a
        // burst of changes yields one message carrying the last component. Example: changes at 0
        // ms and 1000 ms produce a single message at 2500 ms.
        componentHandler.removeCallbacksAndMessages(null);
        componentHandler.sendMessageDelayed(componentHandler.obtainMessage(0, extension), 1500L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service; it is only logged and no work
        // starts.
        if (intent == null) {
            if (AppLog.isLoggingReady())
                AppLog.debug(TAG, "Launched by the system");
        } else {
            if (AppLog.isLoggingReady())
                AppLog.debug(TAG, "Action: " + intent.getAction());
        }

        // START_NOT_STICKY is returned in every case, so a killed service is not recreated by the
        // system without a new intent.
        if (intent != null) {
            // Started with startForegroundService (API 26 on), the service has to show its notification at once.
            if (intent.getBooleanExtra("FOREGROUND", false) && Build.VERSION.SDK_INT >= 26) {
                // The FOREGROUND extra is checked with the API level because startForeground with
                // a channel id matters only from API 26; earlier starts skip the notification.
                startForeground(4, new NotificationCompat.Builder(this, "com.bridatra.palabre.MISC_CHANNEL")
                        .setSmallIcon(R.drawable.ic_ab_logo)
                        .setContentTitle(getString(R.string.extension_sync))
                        .build());
            }
            final String action = intent.getAction();
            // A null or empty action and the REFRESH action both go to the refresh branch; any
            // other unknown action matches no case and is ignored.
            if (!TextUtils.isEmpty(action) && !action.equals("com.bridatra.palabre.extra.REFRESH_ACTION")) {
                if (action.equals("com.bridatra.palabre.extra.SEND_SAVED")) {
                    sendSavedArticles(intent);
                } else if (action.equals("com.bridatra.palabre.extra.SEND_READ")) {
                    sendReadArticles(intent);
                } else if (action.equals("com.bridatra.palabre.extra.SEND_READ_AS_OF")) {
                    sendReadAsOfArticles(intent);
                }
            } else { // REFRESH action or not specified
                refreshRequested = true;
                refreshExtensions(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Refresh all or one extension feeds.
     * @param intent Intent with optional component name extra
     */
    final void refreshExtensions(Intent intent) {
        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A new wake lock is made on each refresh and replaces the field; one still held from an
        // earlier call expires through its own timeout.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire(wakeLockTimeoutMillis);

        try {
            // A flattened component name limits the refresh to that one extension; without it
            // every active extension is refreshed.
            String name = intent.getStringExtra("com.bridatra.palabre.extra.COMPONENT_NAME");
            if (!TextUtils.isEmpty(name)) {
                final ComponentName component = ComponentName.unflattenFromString(name);
                extensionConnector.connect(component, ExtensionConnector.priorities.get(0),
                        1500, 0);
            } else {
                for (ComponentName component : extensionManager.getActiveExtensions()) {
                    // Compared by reference, so only the exact instances held in
                    // ExtensionComponents are skipped.
                    if (component == ExtensionComponents.FEEDLY || component == ExtensionComponents.RSS) {
                        continue;
                    }
                    extensionConnector.connect(component, ExtensionConnector.priorities.get(0),
                            1500, 0);
                }
            }
        } finally {

        }
    }

    /**
     * Send articles marked as saved to a particular extension for saving.
     * @param intent Intent with optional component name extra
     */
    private void sendSavedArticles(Intent intent) {
        try {
            String name = intent.getStringExtra("com.bridatra.palabre.extra.COMPONENT_NAME");
            if (!TextUtils.isEmpty(name)) {
                final ComponentName component = ComponentName.unflattenFromString(name);
                // This is the only send path that passes 1 as the last connect argument; the read
                // and refresh paths pass 0.
                final UniqueIdsCallback savedAction = new UniqueIdsCallback(this, intent);
                extensionConnector.connect(component, savedAction,
                        1500, 1);
            } else {
                AppLog.error(TAG, "Extension not provided!");
            }
        } finally {

        }
    }

    /**
     * Send articles marked as read to an extension for marking as read.
     * @param intent Intent with optional component name extra
     */
    private void sendReadArticles(Intent intent) {
        try {
            String name = intent.getStringExtra("com.bridatra.palabre.extra.COMPONENT_NAME");
            if (!TextUtils.isEmpty(name)) {
                final ComponentName component = ComponentName.unflattenFromString(name);
                final ActionCallback readAction = new ActionCallback(this, intent);
                extensionConnector.connect(component, readAction,
                        1500, 0);
            } else {
                AppLog.error(TAG, "Extension not provided!");
            }
        } finally {
        }
    }

    /**
     * Send a "read as of" marker to an extension for marking articles as read.
     * @param intent Intent with optional component name extra
     */
    private void sendReadAsOfArticles(Intent intent) {
        try {
            // Unlike the save and read paths, any exception here is caught and logged at info
            // level instead of reaching the caller.
            try {
                String name = intent.getStringExtra("com.bridatra.palabre.extra.COMPONENT_NAME");
                if (!TextUtils.isEmpty(name)) {
                    final ComponentName component = ComponentName.unflattenFromString(name);
                    final SendReadAsOfAction readAction = new SendReadAsOfAction(this, intent);
                    extensionConnector.connect(component, readAction,
                            1500, 0);
                } else {
                    AppLog.error(TAG, "Extension not provided!");
                }
            }
            catch (Exception e) {
                AppLog.infoWithThrowable(TAG, e.getMessage(), e);
            }
        } finally {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents carrying the bind action get a binder; for any other intent null is
        // returned and the bind yields no interface.
        if ("com.bridatra.palabre.extension.action.BIND_SERVICE".equals(intent.getAction())) {
            return new ExtensionBinder(this);
        }
        return null;
    }

    @Override public boolean onUnbind(final Intent intent) {
        // Called once every client has unbound; stopSelf also ends the started state, so pending
        // work started by commands stops with the service.
        stopSelf();
        return super.onUnbind(intent);
    }
}
