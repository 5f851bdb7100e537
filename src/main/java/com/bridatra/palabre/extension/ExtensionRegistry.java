/*
 * loadExtensions rebuilds the list in one synchronized pass, built-ins first and then each
 * installed service found for the bind action, and compares component names with the previous list
 * to tell listeners what came or went. getActiveExtensions crosses that list with the enabled set
 * saved in default preferences, and removeExtension uses it to pick a new current extension.
 * Lookups run under the registry's lock and return copies of the list, not of its items.
 */
package com.bridatra.palabre.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The extensions (account types) the app can read from: the built-in RSS and Feedly ones, and the installed apps
 * whose service answers the action com.bridatra.palabre.extension.action.BIND_SERVICE. Such a service names in its
 * meta-data the content authority ("authority") and database ("database") that hold its data, its settings activity
 * ("settingsActivity", a class of its package) and a description; its label and icon are the extension's. The set
 * of enabled (signed-in) extensions is saved.
 */
public class ExtensionRegistry {

    /**
     * Called once per component that appeared or disappeared, outside the registry's lock.
     */
    public interface ExtensionChangeListener {
        void onExtensionChanged(ComponentName currentExtension);
    }

    /**
     * One extension as listed; the fields are public and the objects shared, so a caller's change
     * shows in the registry.
     */
    public static class DataStoreItem {
        public ComponentName componentName;
        public String title;
        public String description;
        public Drawable icon;
        public ComponentName settingsComponent;
        public String contentAuthority;
        public String dbName;
        /**
         * Unavailable items stay listed, but getActiveExtensions leaves them out.
         */
        public boolean available;
    }

    /**
     * Preference key of the enabled set, stored as flattened component names.
     */
    private static final String ENABLED_KEY = "enabled_extensions";

    private static ExtensionRegistry instance;

    private final Context context;
    private final List<DataStoreItem> extensions = new ArrayList<>();
    private final List<ExtensionChangeListener> listeners = new CopyOnWriteArrayList<>();

    private ExtensionRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ExtensionRegistry getInstance(Context context) {
        // A different application context replaces the instance, which lists the extensions at
        // once; listeners of the old instance are not carried over.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ExtensionRegistry(context);
            instance.loadExtensions();
        }
        return instance;
    }

    public void addListener(ExtensionChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ExtensionChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Lists the extensions again; each listener hears of every extension that came or went.
     */
    public void loadExtensions() {
        // Starts as the old component names; the loop after the rebuild turns it into the names
        // present in only one of the two lists.
        Set<ComponentName> changed = new HashSet<>();
        synchronized (this) {
            for (DataStoreItem item : extensions)
                changed.add(item.componentName);
            extensions.clear();
            // Built-ins go first, so they lead getActiveExtensions and are the first pick in
            // removeExtension.
            extensions.add(builtIn(ExtensionComponents.RSS, R.string.extension_rss, R.string.extension_rss_description, R.drawable.ic_rss,
                    "com.bridatra.palabre.provider.rss", "palabre_rss.db"));
            extensions.add(builtIn(ExtensionComponents.FEEDLY, R.string.extension_feedly, R.string.extension_feedly_description, R.drawable.ic_feedly,
                    "com.bridatra.palabre.provider.feedly", "palabre.db"));
            PackageManager pm = context.getPackageManager();
            for (ResolveInfo info : pm.queryIntentServices(new Intent(ExtensionConnector.ACTION_BIND_SERVICE), PackageManager.GET_META_DATA)) {
                ServiceInfo service = info.serviceInfo;
                // The app's own ExtensionService answers the action too: extensions bind to it.
                if (service.packageName.equals(context.getPackageName()))
                    continue;
                // With no meta-data every getString below returns null, so the item is unavailable
                // and has no settings component.
                Bundle meta = service.metaData != null ? service.metaData : new Bundle();
                DataStoreItem item = new DataStoreItem();
                item.componentName = new ComponentName(service.packageName, service.name);
                item.title = String.valueOf(service.loadLabel(pm));
                item.icon = service.loadIcon(pm);
                item.description = meta.getString("description");
                item.contentAuthority = meta.getString("authority");
                item.dbName = meta.getString("database");
                // The activity is resolved within the service's package; unflattenFromString
                // expands a class name starting with "." with that package name.
                if (meta.getString("settingsActivity") != null)
                    item.settingsComponent = ComponentName.unflattenFromString(service.packageName + "/" + meta.getString("settingsActivity"));
                // Unexported services and those naming no authority are kept but unavailable.
                item.available = service.exported && !TextUtils.isEmpty(item.contentAuthority);
                extensions.add(item);
            }
            for (DataStoreItem item : extensions) {
                // Symmetric difference by name: old {RSS, FEEDLY, A} and new {RSS, FEEDLY, B}
                // leave {A, B}. An extension whose name stayed but whose meta-data changed is not
                // reported.
                if (!changed.remove(item.componentName))
                    changed.add(item.componentName);
            }
        }
        // Listeners run after the lock is released; the copy-on-write list lets them add or remove
        // listeners while being called.
        for (ExtensionChangeListener listener : listeners) {
            for (ComponentName component : changed)
                listener.onExtensionChanged(component);
        }
    }

    private DataStoreItem builtIn(ComponentName component, int title, int description, int icon, String authority, String dbName) {
        DataStoreItem item = new DataStoreItem();
        item.componentName = component;
        item.title = context.getString(title);
        item.description = context.getString(description);
        item.icon = context.getResources().getDrawable(icon);
        item.contentAuthority = authority;
        item.dbName = dbName;
        item.available = true;
        return item;
    }

    /**
     * A copy of the list; the items are the registry's own objects.
     */
    public synchronized List<DataStoreItem> getExtensions() {
        return new ArrayList<>(extensions);
    }

    /**
     * Null when no listed extension has that name, including one uninstalled since the last load.
     */
    public synchronized DataStoreItem getExtension(ComponentName componentName) {
        for (DataStoreItem item : extensions) {
            if (item.componentName.equals(componentName))
                return item;
        }
        return null;
    }

    public Set<ComponentName> getEnabledComponents() {
        Set<ComponentName> components = new LinkedHashSet<>();
        // Strings that do not unflatten are skipped. The order is that of the stored set, which is
        // not fixed; getActiveExtensions takes its order from the registry instead.
        for (String flat : prefs().getStringSet(ENABLED_KEY, new HashSet<String>())) {
            ComponentName component = ComponentName.unflattenFromString(flat);
            if (component != null)
                components.add(component);
        }
        return components;
    }

    /**
     * Replaces the whole saved set; apply writes to disk in the background, while reads through
     * the same preferences see the new value at once.
     */
    public void setEnabledComponents(Set<ComponentName> components) {
        Set<String> flat = new HashSet<>();
        for (ComponentName component : components)
            flat.add(component.flattenToString());
        prefs().edit().putStringSet(ENABLED_KEY, flat).apply();
    }

    /**
     * Disables an extension. If it was the current one, the first other active extension (or none) becomes current.
     * A recoverable one is enabled again when its package is installed again (AppInstallReceiver).
     */
    public void removeExtension(ComponentName component, boolean recoverable) {
        // Reads, changes and writes back the whole enabled set.
        Set<ComponentName> enabled = getEnabledComponents();
        enabled.remove(component);
        setEnabledComponents(enabled);
        if (component.equals(PalabreApplication.getCurrentExtension())) {
            // The active list is computed after the removal, so the removed component cannot be
            // picked; with nothing active the current extension becomes null.
            List<ComponentName> active = getActiveExtensions();
            PalabreApplication.setCurrentExtension(active.isEmpty() ? null : active.get(0));
        }
        // Only one recoverable component is kept; a later call overwrites it.
        if (recoverable)
            prefs().edit().putString("recoverable_extension", component.flattenToString()).apply();
    }

    /**
     * The enabled extensions that are available, in the registry's order.
     */
    public synchronized List<ComponentName> getActiveExtensions() {
        // Enabled names that the registry does not list, such as uninstalled ones, drop out here.
        Set<ComponentName> enabled = getEnabledComponents();
        List<ComponentName> active = new ArrayList<>();
        for (DataStoreItem item : extensions) {
            if (item.available && enabled.contains(item.componentName))
                active.add(item.componentName);
        }
        return active;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
