/*
 * Each connect call makes a Connection that is at once the ServiceConnection and the timeout
 * Runnable. open registers it and binds; then either onServiceConnected runs the listener, or the
 * main-thread handler fires run after timeoutMillis. Both paths end in close, the one place that
 * unbinds and reports the end to the counter, and a timed-out connection starts a fresh one with
 * one retry fewer. The connections set holds every connection not yet closed, so disconnect can
 * end them all.
 */
package com.bridatra.palabre.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.bridatra.palabre.api.ExtensionDataCallback;
import com.bridatra.palabre.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds to an extension's service (action BIND_SERVICE), runs one request on its binder and unbinds. A bind that does
 * not connect within the timeout is dropped and tried again, as many times as the retries say. The counter hears of
 * each request's start and end.
 */
public class ExtensionConnector {

    private static final String TAG = "ExtensionConnector";
    public static final String ACTION_BIND_SERVICE = "com.bridatra.palabre.extension.action.BIND_SERVICE";

    /**
     * The requests that every extension takes; the first asks it to refresh.
     */
    public static final List<ExtensionRequestListener> priorities = Collections.<ExtensionRequestListener>singletonList(
            new ExtensionRequestListener() {
                @Override
                public void onRequest(ExtensionDataCallback callback) throws RemoteException {
                    callback.refresh();
                }
            });

    private final Context context;
    private final ActivityCounter counter;
    /**
     * Timeouts are posted here on the main looper; the Connection itself is the posted Runnable,
     * which is how removeCallbacks(this) finds it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Connections opened and not yet closed; membership is what makes close act only once per
     * connection.
     */
    private final Set<Connection> connections = new HashSet<>();

    public ExtensionConnector(Context context, ActivityCounter counter) {
        this.context = context;
        this.counter = counter;
    }

    /**
     * A null component is logged and ignored without touching the counter; otherwise timeoutMillis
     * and retries go unchanged to the first Connection.
     */
    public void connect(ComponentName component, ExtensionRequestListener listener, int timeoutMillis, int retries) {
        if (component == null) {
            AppLog.error(TAG, "No extension to connect to");
            return;
        }
        new Connection(component, listener, timeoutMillis, retries).open();
    }

    public void disconnect() {
        // Iterates over a copy because close removes each connection from the set.
        for (Connection connection : new ArrayList<>(connections))
            connection.close();
    }

    private class Connection implements ServiceConnection, Runnable {
        final ComponentName component;
        final ExtensionRequestListener listener;
        final int timeoutMillis;
        final int retries;

        Connection(ComponentName component, ExtensionRequestListener listener, int timeoutMillis, int retries) {
            this.component = component;
            this.listener = listener;
            this.timeoutMillis = timeoutMillis;
            this.retries = retries;
        }

        void open() {
            // Added and counted before binding, so the failure path's close finds it in the set
            // and balances the start with a stop.
            connections.add(this);
            counter.onActivityStart();
            boolean bound;
            try {
                bound = context.bindService(new Intent(ACTION_BIND_SERVICE).setComponent(component), this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                // A refused bind is treated like a false return from bindService.
                bound = false;
            }
            if (bound) {
                handler.postDelayed(this, timeoutMillis);
            } else {
                AppLog.error(TAG, "Cannot bind to " + component);
                close();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cancels the timeout before the request, so a slow request cannot make run close it
            // and start a retry.
            handler.removeCallbacks(this);
            try {
                listener.onRequest(ExtensionDataCallback.Proxy.asInterface(service));
            } catch (RemoteException | RuntimeException e) {
                AppLog.errorWithThrowable(TAG, "Request to " + component + " failed", e);
            }
            // Reached whether the request succeeded or threw, so every connected bind is released.
            close();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * The bind timed out.
         */
        @Override
        public void run() {
            // Timeout path: this connection is closed before the next attempt opens. With retries
            // 2 the component is bound up to three times, each new Connection carrying one retry
            // fewer.
            close();
            if (retries > 0)
                new Connection(component, listener, timeoutMillis, retries - 1).open();
        }

        void close() {
            // A second close, from disconnect or a late callback, returns here, so the counter
            // hears one stop per start.
            if (!connections.remove(this))
                return;
            handler.removeCallbacks(this);
            try {
                // Also reached for a bind that failed or was refused; the exception unbindService
                // throws then is swallowed.
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                // never bound
            }
            counter.onActivityStop();
        }
    }
}
