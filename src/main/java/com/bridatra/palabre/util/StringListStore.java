/*
 * Keeps a list of strings as a JSON array in default shared preferences under the
 * sources-to-refresh key.
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bridatra.palabre.core.PrefKeys;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StringListStore {
    public static List<String> loadList(Context context) {
        Type type = new TypeToken<ArrayList<String>>() {}.getType();

        // A missing key reads as "[]", giving an empty list.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString(PrefKeys.SOURCES_TO_REFRESH_KEY, "[]"), type);
    }

    /**
     * Reads, appends and writes back the whole list. Duplicates are kept, and two interleaved
     * calls can each write their own copy.
     */
    public static void addItem(Context context, String item) {
        List<String> items = loadList(context);
        items.add(item);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PrefKeys.SOURCES_TO_REFRESH_KEY, new Gson().toJson(items)).apply();
    }

    public static void clearList(Context context) {
        // Writes an empty JSON array rather than removing the key, so loadList then returns an
        // empty list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PrefKeys.SOURCES_TO_REFRESH_KEY, "[]").apply();
    }
}
