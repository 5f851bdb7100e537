/*
 * Launches Custom Tabs with an explicit provider package. An instance also keeps a service
 * connection to that provider so it can be warmed up and pre-load URLs. bind starts the
 * connection, and the connection callback stores the client, warms it and creates a session.
 * mayLaunchUrl uses that session, and unbind releases the connection, client and session. Connect
 * and disconnect are reported to the listener when one is set.
 */
package com.bridatra.palabre.util;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

public class CustomTabsHelper {

    @SuppressWarnings("WeakerAccess")
    public interface ConnectionListener
    {
        void onConnected();
        void onDisconnected();
    }

    @SuppressWarnings("WeakerAccess")
    public interface FallbackListener
    {
        void openFallback(Activity activity, Uri url);
    }

    /**
     * Created lazily from the client and treated as stale whenever the client is null.
     */
    private CustomTabsSession session;

    private CustomTabsClient client;

    private CustomTabsServiceConnection connection;

    private ConnectionListener listener;

    /**
     * Setting the package on the intent makes the provider found by CustomTabsPackage handle the
     * URL, instead of leaving the choice to the system. With no provider, only the fallback
     * listener can open the URL.
     */
    public static void launchCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri url, FallbackListener fallbackListener) {
        String packageName = CustomTabsPackage.findCustomTabsPackage(activity);

        if (packageName == null) {
            if (fallbackListener != null)
                fallbackListener.openFallback(activity, url);
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, url);
        }
    }

    /**
     * Returns null while no client is connected and clears any old session. Otherwise it creates
     * one session with no callback and reuses it.
     */
    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }
        return session;
    }

    public void unbind(Activity activity) {
        // Returns at once when not bound, so repeated calls do nothing.
        if (connection == null) return;

        // The connection, client and session are all cleared after unbinding.
        activity.unbindService(connection);
        connection = null;
        client = null;
        session = null;
    }

    /**
     * Returns false when not connected or when no session can be created. Otherwise the result is
     * whatever the provider reports for the hint.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (client == null) return false;

        CustomTabsSession session = getSession();
        if (session == null) return false;

        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    public void bind(final Activity activity) {
        // Does nothing if already bound or if no provider is installed.
        if (client != null || connection != null) return;
        String packageName = CustomTabsPackage.findCustomTabsPackage(activity);
        if (packageName == null) return;

        // The connection is assigned before the service answers, so further bind calls return
        // early even while the connection is still pending.
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName,
                                                     CustomTabsClient customTabsClient) {
                client = customTabsClient;
                // Warms up the provider with flags 0 as soon as it connects, so a later launch
                // starts faster.
                client.warmup(0L);
                if (listener != null) listener.onConnected();
                // Creates the session right away, so mayLaunchUrl can work as soon as the service
                // is connected.
                getSession();

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the client is cleared here. The connection stays set, so bind will not
                // reconnect until unbind runs, and getSession drops the old session because the
                // client is null.
                client = null;
                if (listener != null) listener.onDisconnected();
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }
}
