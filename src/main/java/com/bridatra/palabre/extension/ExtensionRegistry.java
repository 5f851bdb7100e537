package com.bridatra.palabre.extension;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.bridatra.palabre.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The extensions (account types) the app can read from: the built-in RSS and Feedly ones, each with the content
 * authority and database that hold its data, and which of them are enabled and logged in (both sets are saved).
 */
public class ExtensionRegistry {

    public interface ExtensionChangeListener {
        void onExtensionChanged(ComponentName currentExtension);
    }

    public static class DataStoreItem {
        public ComponentName componentName;
        public String title;
        public String description;
        public Drawable icon;
        public ComponentName settingsComponent;
        public String contentAuthority;
        public String dbName;
        public boolean available;
    }

    private static final String LOGGED_IN_KEY = "logged_in_extensions";
    private static final String ENABLED_KEY = "enabled_extensions";

    private static ExtensionRegistry instance;

    private final Context context;
    private final List<DataStoreItem> extensions = new ArrayList<>();

    private ExtensionRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ExtensionRegistry getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ExtensionRegistry(context);
            instance.loadExtensions();
        }
        return instance;
    }

    public synchronized void loadExtensions() {
        extensions.clear();
        extensions.add(builtIn(ExtensionComponents.RSS, R.string.extension_rss, "com.bridatra.palabre.provider.rss", "palabre_rss.db"));
        extensions.add(builtIn(ExtensionComponents.FEEDLY, R.string.extension_feedly, "com.bridatra.palabre.provider.feedly", "palabre.db"));
    }

    private DataStoreItem builtIn(ComponentName component, int title, String authority, String dbName) {
        DataStoreItem item = new DataStoreItem();
        item.componentName = component;
        item.title = context.getString(title);
        item.contentAuthority = authority;
        item.dbName = dbName;
        item.available = true;
        return item;
    }

    public synchronized List<DataStoreItem> getExtensions() {
        return new ArrayList<>(extensions);
    }

    public synchronized DataStoreItem getExtension(ComponentName componentName) {
        for (DataStoreItem item : extensions) {
            if (item.componentName.equals(componentName))
                return item;
        }
        return null;
    }

    public Set<ComponentName> getLoggedInExtensions() {
        return readSet(LOGGED_IN_KEY);
    }

    public void setLoggedInExtensions(Set<ComponentName> components) {
        writeSet(LOGGED_IN_KEY, components);
    }

    public Set<ComponentName> getEnabledComponents() {
        return readSet(ENABLED_KEY);
    }

    public void setEnabledComponents(Set<ComponentName> components) {
        writeSet(ENABLED_KEY, components);
    }

    /**
     * The enabled extensions that are available, in the registry's order.
     */
    public synchronized List<ComponentName> getActiveExtensions() {
        Set<ComponentName> enabled = getEnabledComponents();
        List<ComponentName> active = new ArrayList<>();
        for (DataStoreItem item : extensions) {
            if (item.available && enabled.contains(item.componentName))
                active.add(item.componentName);
        }
        return active;
    }

    private Set<ComponentName> readSet(String key) {
        Set<ComponentName> components = new LinkedHashSet<>();
        for (String flat : prefs().getStringSet(key, new HashSet<String>())) {
            ComponentName component = ComponentName.unflattenFromString(flat);
            if (component != null)
                components.add(component);
        }
        return components;
    }

    private void writeSet(String key, Set<ComponentName> components) {
        Set<String> flat = new HashSet<>();
        for (ComponentName component : components)
            flat.add(component.flattenToString());
        prefs().edit().putStringSet(key, flat).apply();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
