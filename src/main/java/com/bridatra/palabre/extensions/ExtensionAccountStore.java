/*
 * One instance, rebuilt when the application context changes, reads the whole map from preferences
 * when made and keeps it in memory. setAccount changes that map and writes all of it back, and
 * getAccounts hands out a copy.
 */
package com.bridatra.palabre.extensions;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatra.palabre.api.ExtensionAccountInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The accounts that third-party extensions reported, keyed by the extension's component in its
 * flattenToShortString form, kept in a preferences file as JSON.
 */
public class ExtensionAccountStore {

    private static final String PREFS = "extension_accounts";
    private static final String KEY = "accounts";
    private static ExtensionAccountStore instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Map<String, ExtensionAccountInfo> accounts;

    private ExtensionAccountStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing saved, "{}" parses to an empty map; a null result is replaced by an empty
        // map.
        Map<String, ExtensionAccountInfo> stored = new Gson().fromJson(prefs.getString(KEY, "{}"),
                new TypeToken<HashMap<String, ExtensionAccountInfo>>() {}.getType());
        accounts = stored == null ? new HashMap<String, ExtensionAccountInfo>() : stored;
    }

    public static synchronized ExtensionAccountStore getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new ExtensionAccountStore(context.getApplicationContext());
        return instance;
    }

    /**
     * A copy of the map; the account objects in it are shared.
     */
    public synchronized Map<String, ExtensionAccountInfo> getAccounts() {
        return new HashMap<>(accounts);
    }

    public synchronized void setAccount(String component, ExtensionAccountInfo info) {
        accounts.put(component, info);
        // Each call serializes and saves the whole map, not only the changed entry.
        prefs.edit().putString(KEY, new Gson().toJson(accounts)).apply();
    }
}
