package com.bridatra.palabre.core.readoutbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bridatra.palabre.util.AppLog;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Keeps pending per-extension article state, keyed by the flattened component name,
 * persisted as JSON in the default shared preferences.
 */
public class ReadOutboxStore {

    private static final String TAG = "b";

    private final Context context;
    private Map<String, ReadOutboxExtensionData> entries = new HashMap<>();
    private static ReadOutboxStore instance;

    /**
     * Throwing here forces all construction through getInstance, which always supplies a context.
     */
    private ReadOutboxStore() {
        throw new IllegalStateException("Cannot be created without a context");
    }

    private ReadOutboxStore(Context context) {
        this.context = context;
    }

    /**
     * Only the first call builds the store and loads it from preferences. Later calls return the
     * same instance and ignore their context. The application context is kept so that the static
     * instance does not hold on to the caller's context.
     */
    public static ReadOutboxStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReadOutboxStore(context.getApplicationContext());
            instance.load();
        }
        return instance;
    }

    private void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty default means nothing was saved yet, so entries stays the empty map.
        String json = prefs.getString("READ_DATA", "");
        if (!TextUtils.isEmpty(json)) {
            // The TypeToken carries the generic map type. Without it, Gson would not know to build
            // ReadOutboxExtensionData values.
            Type type = new TypeToken<Map<String, ReadOutboxExtensionData>>() {
            }.getType();
            GsonBuilder gsonBuilder = new GsonBuilder();
            // With version 1.0, Gson skips fields marked @Since with a higher version.
            gsonBuilder.setVersion(1.0);
            entries = gsonBuilder.create().fromJson(json, type);
        }
    }

    private void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The whole map is rewritten on every change. apply() updates the in-memory preferences at
        // once and writes to disk in the background, so failures are not reported here.
        String json = new Gson().toJson(entries);
        prefs.edit().putString("READ_DATA", json).apply();
    }

    /**
     * This returns the live map, so callers see queued changes once they have run and can modify
     * it directly.
     */
    public Map<String, ReadOutboxExtensionData> getEntries() {
        return entries;
    }

    public void clearReadArticles(final ComponentName component) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                // There is no break, so every key that unflattens to this component has its read
                // ids cleared. The entry itself and its timestamp remain.
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        entry.getValue().getReadIds().clear();
                    }
                }
                save();
            }
        });
    }

    /**
     * Raises the per-extension "read below" timestamp and never lowers it. With 500 stored, a call
     * with 300 leaves 500 and a call with 800 stores 800. A missing entry is created holding just
     * the timestamp.
     */
    public void markReadBelow(final ComponentName component, final long timestamp) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                // Zero or negative timestamps are dropped without creating an entry or saving.
                if(timestamp > 0) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG,"Add mark below as read for all: "+timestamp);
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        // The add methods match keys by exact flattened string, while the clear
                        // and remove methods unflatten keys and compare ComponentName objects. A
                        // key stored in another textual form is still cleared there, but it is not
                        // found here, so a second entry is added.
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            if (timestamp > entry.getValue().getTimestamp()) {
                                entry.getValue().setTimestamp(timestamp);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.setTimestamp(timestamp);
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    /**
     * A null or empty id is checked inside the Runnable and ignored there, without saving.
     */
    public void addReadArticle(final ComponentName component, final String article) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(article)) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG,"Adding an article as read");
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getReadIds().add(article);
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getReadIds().add(article);
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    /**
     * Adds an (id, timestamp) read mark. Both an empty id and a non-positive timestamp cause the
     * call to be skipped.
     */
    public void addReadMark(final ComponentName component, final String article, final long timestamp) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(article) && timestamp > 0) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG,"Add mark below as read for all: "+timestamp);
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getReadTimestamps().add(new Pair<>(article, timestamp));
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getReadTimestamps().add(new Pair<>(article, timestamp));
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    /**
     * The copy into a HashSet happens on the calling thread, before posting. Later changes to the
     * caller's collection therefore do not reach the queued work, and duplicate ids collapse. A
     * null collection throws here rather than in the Runnable.
     */
    public void addReadArticles(final ComponentName component, Collection<String> articles) {
        final Set<String> articleSet = new HashSet<>();
        articleSet.addAll(articles);
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                // An empty batch creates no entry and skips the save.
                if (!articleSet.isEmpty()) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG,"Adding "+articleSet.size()+" article as read");
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getReadIds().addAll(articleSet);
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getReadIds().addAll(articleSet);
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    /**
     * This stops at the first matching key, unlike clearReadArticles, which clears every match.
     */
    public void clearRemovedArticles(final ComponentName component) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        entry.getValue().getUnreadIds().clear();
                        break;
                    }
                }
                save();
            }
        });
    }

    /**
     * "Removed" articles are recorded in the unread-id list.
     */
    public void addRemovedArticle(final ComponentName component, final String article) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(article)) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG,"Remove an article from Read outbox");
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getUnreadIds().add(article);
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getUnreadIds().add(article);
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    /**
     * "Removed" marks go to the unread-timestamp list, which removeSavedMark later prunes.
     */
    public void addRemovedMark(final ComponentName component, final String article, final long timestamp) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(article) && timestamp > 0) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG,"Add mark below as read for all: "+timestamp);
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getUnreadTimestamps().add(new Pair<>(article, timestamp));
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getUnreadTimestamps().add(new Pair<>(article, timestamp));
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    /**
     * Ids are queued in the to-mark-as-saved list. Empty batches are skipped as in
     * addReadArticles.
     */
    public void addSavedArticles(final ComponentName component, Collection<String> articles) {
        final Set<String> articleSet = new HashSet<>();
        articleSet.addAll(articles);
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                if (!articleSet.isEmpty()) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG, "Adding " + articleSet.size() + " article as saved");
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getIdsToMarkAsSaved().addAll(articleSet);
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getIdsToMarkAsSaved().addAll(articleSet);
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    public void clearSavedArticles(final ComponentName component) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        entry.getValue().getIdsToMarkAsSaved().clear();
                    }
                }
                save();
            }
        });
    }

    /**
     * Removes every read mark for this id, whatever timestamp it was added with. The other lists
     * and the "read below" timestamp stay as they are.
     */
    public void removeReadMark(final ComponentName component, final String articleId) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        // Removal goes through the iterator because the list is changed while it
                        // is being walked, which a for-each loop would reject.
                        Iterator<Pair<String, Long>> it = entry.getValue().getReadTimestamps().iterator();
                        while (it.hasNext()) {
                            Pair<String, Long> pair = it.next();
                            if (pair.first.equals(articleId)) {
                                it.remove();
                            }
                        }
                    }
                }
                save();
            }
        });
    }

    /**
     * Pending ids go to the to-mark-as-unsaved list, which clearPendingArticles empties.
     */
    public void addPendingArticles(final ComponentName component, Collection<String> articles) {
        final Set<String> articleSet = new HashSet<>();
        articleSet.addAll(articles);
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                if (!articleSet.isEmpty()) {
                    if(AppLog.isLoggingReady()) {
                        AppLog.info(TAG, "Adding " + articleSet.size() + " article as saved");
                    }
                    boolean found = false;
                    for (Entry<String, ReadOutboxExtensionData> entry : entries.entrySet()) {
                        if (entry.getKey().equals(component.flattenToString())) {
                            found = true;
                            entry.getValue().getIdsToMarkAsUnsaved().addAll(articleSet);
                            break;
                        }
                    }
                    if (!found) {
                        ReadOutboxExtensionData entry = new ReadOutboxExtensionData();
                        entry.getIdsToMarkAsUnsaved().addAll(articleSet);
                        entries.put(component.flattenToString(), entry);
                    }
                    save();
                }
            }
        });
    }

    public void clearPendingArticles(final ComponentName component) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        entry.getValue().getIdsToMarkAsUnsaved().clear();
                    }
                }
                save();
            }
        });
    }

    /**
     * This edits the unread-timestamp list, which is the one addRemovedMark fills, not the
     * read-timestamp list.
     */
    public void removeSavedMark(final ComponentName component, final String articleId) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        Iterator<Pair<String, Long>> it = entry.getValue().getUnreadTimestamps().iterator();
                        while (it.hasNext()) {
                            Pair<String, Long> pair = it.next();
                            if (pair.first.equals(articleId)) {
                                it.remove();
                            }
                        }
                    }
                }
                save();
            }
        });
    }

    /**
     * Drops the whole entry for the component: every id list, both mark lists and the timestamp.
     */
    public void removeEntries(final ComponentName component) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                // Entries are removed through the iterator so the map can shrink during the walk
                // without a ConcurrentModificationException.
                Iterator<Entry<String, ReadOutboxExtensionData>> it = entries.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<String, ReadOutboxExtensionData> entry = it.next();
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        it.remove();
                    }
                }
                save();
            }
        });
    }

    /**
     * Setting the timestamp to 0 is the only way to lower it. After this, any positive
     * markReadBelow value is accepted again.
     */
    public void resetReadMark(final ComponentName component) {
        FeedlyReadOutbox.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                for(Entry<String, ReadOutboxExtensionData> entry : entries.entrySet() ) {
                    ComponentName otherComponent = ComponentName.unflattenFromString(entry.getKey());
                    if (otherComponent.equals(component)) {
                        entry.getValue().setTimestamp(0);
                    }
                }
                save();
            }
        });
    }
}
