/*
 * Turns the pending read data held in ReadStore into queued sync work on the ReadOutbox thread.
 * For each extension key it looks up that extension's content authority among the known
 * extensions. It then enqueues the read and unread article sets, one feed action per category or
 * source mark, and, when a mark-below timestamp is set, one action covering every source. Keys
 * whose extension has no authority are removed from ReadStore instead.
 */
package com.bridatra.palabre.core.cache;

import android.content.ComponentName;
import android.text.TextUtils;
import android.util.Pair;

import com.bridatra.palabre.extensions.AccountStore;
import com.bridatra.palabre.extensions.ExtensionInfo;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;

import java.util.ArrayList;
import java.util.Map;

class OutboxFlushTask implements Runnable {
    final ReadOutbox outbox;

    OutboxFlushTask(ReadOutbox outbox) {
        this.outbox = outbox;
    }

    @Override
    public void run() {
        ReadStore store = ReadStore.getInstance(outbox.context);
        Map<String, PendingReadData> extensionsMapping = store.getReadData();
        for (Map.Entry<String, PendingReadData> extensionEntry : extensionsMapping.entrySet()) {
            // Keys are flattened component names, so each is turned back into a ComponentName to
            // compare with each ExtensionInfo.
            ComponentName extension = ComponentName.unflattenFromString(extensionEntry.getKey());
            // Stays empty when no extension matches, which sends this entry to the removal branch
            // below.
            String authority = "";
            for (ExtensionInfo info : AccountStore.getInstance(outbox.context).getExtensions()) {
                if (info.componentName.equals(extension)) {
                    authority = info.authority;
                    break;
                }
            }
            if (!TextUtils.isEmpty(authority)) {
                // Read and unread sets are queued as separate ReadMarkRunnables, with read true
                // for articles to mark and false for pending removals.
                outbox.enqueueReadMarks(extension, true, extensionEntry.getValue().getReadArticles());
                outbox.enqueueReadMarks(extension, false, extensionEntry.getValue().getPendingRemovals());
                for (Pair<String, Long> sourceMark : extensionEntry.getValue().getReadBelowMarks()) {
                    CategorySelection selection = new CategorySelection();
                    // The first element of the mark is a numeric row id in string form, used to
                    // look up the category's remote id; the second element is the timestamp.
                    selection.whereId(new long[]{Long.parseLong(sourceMark.first)});
                    CategoryCursor cursor = selection.query(authority,
                            outbox.context.getContentResolver(),
                            new String[]{"category__feedly_id"});
                    // A mark whose row no longer exists enqueues nothing, but the cursor is still
                    // closed.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ArrayList<String> categories = new ArrayList<>();
                        categories.add(cursor.getFeedlyId());
                        // The row id is passed as extraId so SyncActionRunnable can remove exactly
                        // this category mark after sending.
                        outbox.enqueueFeedAction(extension, categories, "categories", sourceMark.second, sourceMark.first);
                    }
                    cursor.close();
                }
                // The same lookup is done for source marks, which are sent with type feeds.
                for (Pair<String, Long> sourceMark : extensionEntry.getValue().getReadBelowOutbox()) {
                    SourceSelection selection = new SourceSelection();
                    selection.whereId(new long[]{Long.parseLong(sourceMark.first)});
                    SourceCursor cursor = selection.query(authority,
                            outbox.context.getContentResolver(),
                            new String[]{"source__feedly_id"});
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ArrayList<String> sources = new ArrayList<>();
                        sources.add(cursor.getFeedlyId());
                        outbox.enqueueFeedAction(extension, sources, "feeds", sourceMark.second, sourceMark.first);
                    }
                    cursor.close();
                }
                // A positive mark-below value applies to every source. All rows are queried with
                // no selection, and sources with an empty id or the id unsource are skipped.
                if (extensionEntry.getValue().getMarkBelow() > 0) {
                    final SourceCursor cursor = new SourceSelection().query(authority,
                            outbox.context.getContentResolver(),
                            new String[]{"source__feedly_id"});

                    ArrayList<String> sources = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        if (!TextUtils.isEmpty(cursor.getFeedlyId()) && !cursor.getFeedlyId().equals("unsource")) {
                            sources.add(cursor.getFeedlyId());
                        }
                    }
                    cursor.close();

                    // An empty extraId tells SyncActionRunnable this is the mark for all sources,
                    // so a successful send resets it instead of removing a single source mark.
                    outbox.enqueueFeedAction(extension, sources, "feeds", extensionEntry.getValue().getMarkBelow(), "");
                }
            } else {
                // the extension is no longer known: drop its pending data
                ReadStore.getInstance(outbox.context).removeSource(extensionEntry.getKey());
            }
        }
    }
}
