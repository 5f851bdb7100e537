/*
 * Persists the user's ordering of ids within each category in the default SharedPreferences, as
 * JSON under the key CATEGORY_SORT. The orders are kept per current extension, keyed by its
 * flattened short string. The map is loaded once, when the singleton is created. setSortOrder
 * writes through save, and getSortOrder reads from the in-memory map. The comparator looks up
 * orders through getInstance, so it shares the same loaded state.
 */
package com.bridatra.palabre.core.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.data.Source2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to persist the user ordering of Sources (Feeds) within a Category
 */
public class CategorySort {

    private static CategorySort instance;
    private final SharedPreferences prefs;
    /**
     * The outer key is the extension's flattened short string. The inner key is a category id, and
     * the value is the ordered list of ids.
     */
    private Map<String, Map<Long, List<Long>>> sortOrders;

    private CategorySort() {
        throw new IllegalStateException("Use the constructor with Context provided");
    }

    private CategorySort(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Saved data is read only here. Afterwards the in-memory map is authoritative, and
        // preferences only change through save.
        final String stringOrders = prefs.getString("CATEGORY_SORT", "[]");

        Type orderType = new TypeToken<Map<String, Map<Long, List<Long>>>>(){}.getType();

        // If the stored text is malformed JSON, an empty map is used instead and construction
        // still succeeds.
        try {
            this.sortOrders = new Gson().fromJson(stringOrders, orderType);
        } catch (JsonSyntaxException e) {
            this.sortOrders = new HashMap<>();
        }

        // Makes sure the current extension has an inner map so that setSortOrder can put into it.
        // When there is no current extension, nothing is added.
        if (PalabreApplication.getCurrentExtension() != null && this.sortOrders.get(PalabreApplication.getCurrentExtension().flattenToShortString()) == null) {
            this.sortOrders.put(PalabreApplication.getCurrentExtension().flattenToShortString(), new HashMap<Long, List<Long>>());
        }
    }

    /**
     * The context is used only on the first call. Later calls return the same instance, whatever
     * context is passed.
     */
    public static CategorySort getInstance(Context context) {
        if (instance == null) {

            instance = new CategorySort(context);
        }
        return instance;
    }

    /**
     * Clearing the instance makes the next getInstance call reload from preferences and read the
     * current extension again.
     */
    public static void reset() {
        instance = null;
    }

    public static Comparator<Source2> sortComparator(final Context context) {
        return new Comparator<Source2>() {

            @Override
            public int compare(Source2 source1, Source2 source2) {
                // Sources with different lastUpdated values compare as equal. Only pairs that
                // share a lastUpdated value, which is used as the category id, are ordered.
                if (source1.lastUpdated != source2.lastUpdated) {
                    return 0;
                }
                List<Long> sortIds = getInstance(context).getSortOrder(source1.lastUpdated);

                // Titles are parsed as Long ids, and a non-numeric title makes Long.parseLong
                // throw NumberFormatException. When neither title is in the list, the pair
                // compares as equal.
                boolean containedInCategory = sortIds.contains(Long.parseLong(source1.title)) || sortIds.contains(Long.parseLong(source2.title));
                if (!containedInCategory) {
                    return 0;
                }
                // A source that is missing from the list sorts after one that is present.
                if (!sortIds.contains(Long.parseLong(source1.title))) {
                    return 1;
                }
                if (!sortIds.contains(Long.parseLong(source2.title))) {
                    return -1;
                }
                // Example: with sortIds [7, 3], titles "3" and "7" give 1 - 0 = 1, so the source
                // titled "3" comes after the one titled "7".
                return sortIds.indexOf(Long.parseLong(source1.title)) - sortIds.indexOf(Long.parseLong(source2.title));
            }
        };
    }

    private void save() {
        Gson gson = new Gson();
        // The whole map is rewritten under CATEGORY_SORT. apply changes the in-memory preferences
        // at once and writes to disk in the background.
        prefs.edit().putString("CATEGORY_SORT", gson.toJson(sortOrders)).apply();
    }

    public List<Long> getSortOrder(long categoryId) {
        // With no current extension there is no key to look under, so an empty list is returned.
        if (PalabreApplication.getCurrentExtension() == null) {
            return new ArrayList<>();
        }
        Map<Long, List<Long>> ordersById = sortOrders.get(PalabreApplication.getCurrentExtension().flattenToShortString());

        for (Map.Entry<Long, List<Long>> entry : ordersById.entrySet()) {
            // The Long key is unboxed, so == compares values. The stored list itself is returned,
            // and changes made to it persist only on a later save.
            if (entry.getKey() == categoryId) {
                return entry.getValue();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Set the order in which feed Ids appear in a category
     * @param newOrder A list of feed Ids in the order they should be sorted in
     */
    public void setSortOrder(long categoryId, List<Long> newOrder) {
        // Replaces any earlier order for this category under the current extension, then persists
        // the full map.
        sortOrders.get(PalabreApplication.getCurrentExtension().flattenToShortString()).put(categoryId, newOrder);
        save();
    }
}
