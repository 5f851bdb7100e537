package com.bridatra.palabre.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A persistent history store for storing the timestamps when each component has been visited,
 * most recent first.
 */

public class HistoryStore {
    private final Context context;

    private Map<String, List<Long>> history;

    /**
     * Upper bound on how many timestamps are kept per component.
     */
    private static int maxEntries = 25;

    private static HistoryStore instance;

    private HistoryStore() {
        throw new IllegalStateException("");
    }

    /**
     * Loads the stored history right away, so the map is never null after construction.
     */
    public HistoryStore(Context context) {
        this.context = context;

        loadHistory();
    }

    /**
     * Keeps the application context so the shared instance does not hold on to a shorter-lived
     * context.
     */
    public static HistoryStore getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryStore(context.getApplicationContext());
            instance.loadHistory();
        }

        return instance;
    }

    /**
     * The whole map is rewritten as one JSON string on every change. apply() stores it
     * asynchronously.
     */
    private void saveHistory() {
        final String HISTORY_KEY = "HISTORY_DATA";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(HISTORY_KEY, new Gson().toJson(history)).apply();
    }

    @SuppressWarnings("unchecked")
    private void loadHistory() {
        final String HISTORY_KEY = "HISTORY_DATA";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String serializedData = prefs.getString(HISTORY_KEY, "");

        // A missing or empty stored value starts with an empty map.
        if (!TextUtils.isEmpty(serializedData)) {
            Type type = new TypeToken<Map<String, List<Long>>>() {}.getType();

            history = (Map<String, List<Long>>)
                    new GsonBuilder().create().fromJson(serializedData, type);
        } else {
            history = new HashMap<>();
        }
    }

    /**
     * Gets all the timestamps at which the component has been visited, most recent first
     * @param componentName The component name to retrieve the data for.
     * @return A list of timestamps, or an empty list if none found.
     */
    public List<Long> getTimestamps(ComponentName componentName) {
        // Keys are the flattenToShortString form of the component. The list returned for a known
        // key is the stored list itself, so changing it changes the history.
        if (history.keySet().contains(componentName.flattenToShortString())) {
            return history.get(componentName.flattenToShortString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Clears the whole history.
     */
    public void clearHistory() {
        history.clear();
        saveHistory();
    }

    /**
     * Inserting at index 0 keeps the list most-recent-first. Every visit also persists the whole
     * history.
     */
    public void recordVisit(ComponentName componentName, long timestamp) {
        if (!history.keySet().contains(componentName.flattenToShortString())) {
            // This is the first time we have seen this component

            // Create an empty list
            history.put(componentName.flattenToShortString(), new ArrayList<Long>());
        }

        List<Long> timestamps = history.get(componentName.flattenToShortString());
        timestamps.add(0, timestamp);

        // With 26 entries the list is cut to its first 25. The sublist is a view backed by the
        // longer list.
        if (timestamps.size() > maxEntries) {
            // Keep only the most recent entries
            timestamps = timestamps.subList(0, maxEntries);
        }

        history.put(componentName.flattenToShortString(), timestamps);

        saveHistory();
    }
}
