/*
 * Drains a per-extension outbox of pending read, unread, saved and unsaved marks and
 * mark-older-than timestamps. Feedly marks go straight to the Feedly API, and every other
 * extension's marks go as intents to ExtensionService. A single lazily created instance owns a
 * background HandlerThread, and every operation is posted to it, so sends run one at a time in
 * posting order. flush reads all outbox entries from ReadOutboxStore, resolves each component's
 * content authority through ExtensionRegistry, looks up feed and category ids in the provider, and
 * queues the send methods. Each send removes the matching marks from ReadOutboxStore once Feedly
 * reports success or once the service has been started.
 */
package com.bridatra.palabre.core.readoutbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.data.FeedlyToken;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.service.ExtensionService;
import com.bridatra.palabre.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Instances come only from getInstance, since both constructors are private, so one handler thread
 * serves the whole process.
 */
public class FeedlyReadOutbox {
    private final static String LOG_TAG = "a";
    private static FeedlyReadOutbox instance;
    private static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Static and shared by all three send paths; it is filled from preferences on the first Feedly
     * send and afterwards reused rather than re-read from preferences.
     */
    private static FeedlyToken cachedToken;
    private Looper looper;
    /**
     * Bound to the HandlerThread's looper, so every posted Runnable runs on that single background
     * thread in FIFO order; this is what serializes the network calls and store updates.
     */
    private Handler handler;
    private Context context;
    List<Runnable> pendingTasks = new ArrayList<>();

    private FeedlyReadOutbox() {

    }

    /**
     * The thread is started before its looper is taken; getLooper blocks until the thread has
     * prepared one, so handler is usable when the constructor returns.
     */
    private FeedlyReadOutbox(Context context) {
        this.context = context;
        HandlerThread handlerThread = new HandlerThread("FeedlyReadOutbox");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Only the first call's context is used, reduced to the application context so the singleton
     * does not hold an Activity; later calls return the existing instance whatever context they
     * pass.
     */
    public static FeedlyReadOutbox getInstance(Context context) {
        if (instance == null)
            instance = new FeedlyReadOutbox(context.getApplicationContext());
        return instance;
    }

    /**
     * Queues a mark-everything-older-than-timestamp request for the given feed or category ids.
     * type selects the store cleanup: "categories" removes the read mark keyed by id, while any
     * other type removes the mark keyed by a non-empty id or resets the component's mark when id
     * is empty. A timestamp of zero or less makes the task do nothing.
     */
    private void sendReadAsOf(final ComponentName componentName, final ArrayList<String> sources, final String type, final long timestamp, final String id) {
        final Context c = this.context;
        post(new Runnable() {
            @Override
            public void run() {
                if(timestamp > 0) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    // Feedly is synced directly, other extensions go through ExtensionService
                    if(componentName.equals(ExtensionComponents.FEEDLY)) {
                        // The token is loaded only when none is cached; with no stored access
                        // token the task returns and leaves the outbox untouched, so the marks
                        // stay for a later flush.
                        if(cachedToken == null) {
                            String token = prefs.getString("FEEDLY_TOKEN", "");
                            String refreshToken = prefs.getString("FEEDLY_REFRESH_TOKEN", "");
                            if(TextUtils.isEmpty(token))
                                return;

                            cachedToken = new FeedlyToken();
                            cachedToken.setAccess_token(token);
                            cachedToken.setRefresh_token(refreshToken);
                        }
                        // A cached token without an access token also skips the send, again
                        // leaving the outbox as is.
                        if(cachedToken.getAccess_token() == null)
                            return;

                        // Store marks are removed only when markReadBefore returns true; on
                        // failure they remain in ReadOutboxStore and are picked up again by the
                        // next flush.
                        if(FeedlyClient.markReadBefore(c, type, timestamp, sources)) {
                                if(type.equals("categories")) {
                                    // The component is rebuilt from its short flattened form
                                    // before being handed to the store.
                                    ReadOutboxStore.getInstance(c).removeReadMark(ComponentName.unflattenFromString(componentName.flattenToShortString()), id);
                                } else {
                                    if (!TextUtils.isEmpty(id))
                                        ReadOutboxStore.getInstance(c).removeSavedMark(ComponentName.unflattenFromString(componentName.flattenToShortString()), id);
                                    else
                                        ReadOutboxStore.getInstance(c).resetReadMark(ComponentName.unflattenFromString(componentName.flattenToShortString()));
                                }
                        }
                    } else {
                        if (AppLog.isEnabled()) {
                            AppLog.log(LOG_TAG, "launching ExtensionService");
                        }
                        Intent extensionIntent = new Intent(c, ExtensionService.class);
                        extensionIntent.setAction("com.bridatra.palabre.extra.SEND_READ_AS_OF");

                        Bundle extras = new Bundle();
                        extras.putString("com.bridatra.palabre.extra.COMPONENT_NAME", componentName.flattenToShortString());
                        String extra = "";
                        String extraType = type;
                        // The service receives at most one id. A single source is sent as EXTRA_ID
                        // with the original type, while zero or several sources collapse to type
                        // "all" with an empty id; for example, the global flush with three feed
                        // ids sends "all" and "".
                        if(sources.size() == 1) {
                            extra = sources.get(0);
                        } else {
                            extraType = "all";
                        }
                        extras.putString("com.bridatra.palabre.extra.EXTRA_TYPE", extraType);
                        extras.putString("com.bridatra.palabre.extra.EXTRA_ID", extra);
                        extras.putLong("com.bridatra.palabre.extra.EXTRA_TIMESTAMP", timestamp);
                        extensionIntent.putExtras(extras);
                        // From Android O the service is started with startForegroundService, the
                        // call required there for starting a service from the background; the
                        // FOREGROUND extra is set only on that path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            extensionIntent.putExtra("FOREGROUND", true);
                            c.startForegroundService(extensionIntent);
                        } else
                            c.startService(extensionIntent);

                        // Unlike the Feedly branch, the marks are removed right after the service
                        // is started, without waiting for any result from the extension.
                        if(type.equals("categories")) {
                            ReadOutboxStore.getInstance(c).removeReadMark(ComponentName.unflattenFromString(componentName.flattenToShortString()), id);
                        } else {
                            if (!TextUtils.isEmpty(id))
                                ReadOutboxStore.getInstance(c).removeSavedMark(ComponentName.unflattenFromString(componentName.flattenToShortString()), id);
                            else
                                ReadOutboxStore.getInstance(c).resetReadMark(ComponentName.unflattenFromString(componentName.flattenToShortString()));
                        }
                    }
                }
            }
        });
    }

    /**
     * Queues delivery of individual read (mark true) or unread (mark false) ids, and an empty set
     * does nothing. After delivery the read or removed list is cleared by component rather than by
     * id.
     */
    private void sendRead(final ComponentName componentName, final boolean mark, final Set<String> ids) {
        final Context c = this.context;
        post(new Runnable() {
            @Override
            public void run() {
                if (ids.size() > 0) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    if(componentName.equals(ExtensionComponents.FEEDLY)) {
                        if (cachedToken == null) {
                            String token = prefs.getString("FEEDLY_TOKEN", "");
                            String refreshToken = prefs.getString("FEEDLY_REFRESH_TOKEN", "");
                            if(TextUtils.isEmpty(token))
                                return;
                            cachedToken = new FeedlyToken();
                            cachedToken.setAccess_token(token);
                            cachedToken.setRefresh_token(refreshToken);
                        }
                        if (cachedToken.getAccess_token() == null)
                            return;
                        // Success with mark false clears the removed-articles list, and success
                        // with mark true clears the read-articles list; on failure both lists
                        // stay.
                        if (FeedlyClient.markEntriesRead(c, ids, mark)) {
                            if (!mark)
                                ReadOutboxStore.getInstance(c).clearRemovedArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                            else
                                ReadOutboxStore.getInstance(c).clearReadArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                        }
                    } else {
                        // putStringArrayList needs an ArrayList, so the set is copied in its
                        // iteration order.
                        ArrayList<String> asList = new ArrayList<>();
                        for(String id : ids)
                            asList.add(id);

                        if (AppLog.isEnabled()) {
                            AppLog.log(LOG_TAG, "launching ExtensionService");
                        }
                        Intent extensionIntent = new Intent(c, ExtensionService.class);
                        extensionIntent.setAction("com.bridatra.palabre.extra.SEND_READ");

                        Bundle extras = new Bundle();
                        extras.putString("com.bridatra.palabre.extra.COMPONENT_NAME", componentName.flattenToShortString());
                        extras.putStringArrayList("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS", asList);
                        extras.putBoolean("com.bridatra.palabre.extra.EXTRA_VALUE", mark);
                        extensionIntent.putExtras(extras);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            extensionIntent.putExtra("FOREGROUND", true);
                            c.startForegroundService(extensionIntent);
                        } else
                            c.startService(extensionIntent);
                        if (!mark)
                            ReadOutboxStore.getInstance(c).clearRemovedArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                        else
                            ReadOutboxStore.getInstance(c).clearReadArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                    }
                }
            }
        });
    }

    /**
     * Same flow as sendRead but for saved state: mark true saves and mark false unsaves, and
     * success clears the saved or pending list respectively.
     */
    private void sendSaved(final ComponentName componentName, final boolean mark, final Set<String> ids) {
        final Context c = this.context;
        post(new Runnable() {
            @Override
            public void run() {
                if (ids.size() > 0) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    if(componentName.equals(ExtensionComponents.FEEDLY)) {
                        if (cachedToken == null) {
                            String token = prefs.getString("FEEDLY_TOKEN", "");
                            String refreshToken = prefs.getString("FEEDLY_REFRESH_TOKEN", "");
                            if (TextUtils.isEmpty(token))
                                return;

                            cachedToken = new FeedlyToken();
                            cachedToken.setAccess_token(token);
                            cachedToken.setRefresh_token(refreshToken);
                        }
                        if (cachedToken.getAccess_token() == null)
                            return;
                        // markEntriesSaved takes mark before ids, the reverse of the argument
                        // order of markEntriesRead.
                        if (FeedlyClient.markEntriesSaved(c, mark, ids)) {
                            if (!mark)
                                ReadOutboxStore.getInstance(c).clearPendingArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                            else
                                ReadOutboxStore.getInstance(c).clearSavedArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                        }
                    } else {
                        ArrayList<String> asList = new ArrayList<>();
                        for(String id : ids)
                            asList.add(id);

                        if (AppLog.isEnabled()) {
                            AppLog.log(LOG_TAG, "launching ExtensionService");
                        }
                        Intent extensionIntent = new Intent(c, ExtensionService.class);
                        extensionIntent.setAction("com.bridatra.palabre.extra.SEND_SAVED");

                        Bundle extras = new Bundle();
                        extras.putString("com.bridatra.palabre.extra.COMPONENT_NAME", componentName.flattenToShortString());
                        extras.putStringArrayList("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS", asList);
                        extras.putBoolean("com.bridatra.palabre.extra.EXTRA_VALUE", mark);
                        extensionIntent.putExtras(extras);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            extensionIntent.putExtra("FOREGROUND", true);
                            c.startForegroundService(extensionIntent);
                        } else
                            c.startService(extensionIntent);
                        if (!mark)
                            ReadOutboxStore.getInstance(c).clearPendingArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                        else
                            ReadOutboxStore.getInstance(c).clearSavedArticles(ComponentName.unflattenFromString(componentName.flattenToString()));
                    }
                }
            }
        });
    }

    /**
     * Everything here runs on the worker thread. The sendRead, sendSaved and sendReadAsOf calls
     * only post further tasks, which run after this one finishes, entry by entry in the order
     * queued: read, unread, saved, unsaved, category timestamps, source timestamps, then the
     * entry-wide timestamp.
     */
    public void flush() {
        final Context c = this.context;
        post(new Runnable() {
            @Override
            public void run() {
                Map<String, ReadOutboxExtensionData> store = ReadOutboxStore.getInstance(c).getEntries();
                if(AppLog.isEnabled())
                    AppLog.log(LOG_TAG, "Sending read, for " + store.size() + " extension");
                for (Map.Entry<String, ReadOutboxExtensionData> entry : store.entrySet()) {
                    // Outbox keys are flattened component names, turned back into ComponentName
                    // for comparison with registry items.
                    final ComponentName service = ComponentName.unflattenFromString(entry.getKey());
                    final List<ExtensionRegistry.DataStoreItem> extensions = ExtensionRegistry.getInstance(c).getExtensions();
                    // An extension missing from the registry, or registered without a content authority,
                    // is removed from the outbox instead of being sent.
                    String account = "";
                    // The first registry item with an equal component supplies its content
                    // authority, which is used below as the provider authority for every query.
                    for (ExtensionRegistry.DataStoreItem item : extensions)
                        if(item.componentName.equals(service)) {
                            account = item.contentAuthority;
                            break;
                        }
                    if(!TextUtils.isEmpty(account)) {
                        if(AppLog.isEnabled())
                            AppLog.log(LOG_TAG, "Sending " + entry.getValue().getReadIds().size() + " read for: " + service);
                        sendRead(service, true, entry.getValue().getReadIds());
                        if(AppLog.isEnabled())
                            AppLog.log(LOG_TAG, "Sending " + entry.getValue().getUnreadIds().size() + " unread for: " + service);
                        sendRead(service, false, entry.getValue().getUnreadIds());
                        if(AppLog.isEnabled())
                            AppLog.log(LOG_TAG, "Sending " + entry.getValue().getIdsToMarkAsSaved().size() + " saved for: " + service);
                        sendSaved(service, true, entry.getValue().getIdsToMarkAsSaved());
                        if(AppLog.isEnabled())
                            AppLog.log(LOG_TAG, "Sending " + entry.getValue().getIdsToMarkAsUnsaved().size() + " unsaved for: " + service);
                        sendSaved(service, false, entry.getValue().getIdsToMarkAsUnsaved());
                        if(AppLog.isEnabled())
                            AppLog.log(LOG_TAG, "Sending " + entry.getValue().getReadTimestamps().size() + " categoryToMarkAsReadBefore for: " + service);
                        // Each pair holds a category row id as a string and a cutoff time; the
                        // string must parse as a long, or Long.parseLong throws and the rest of
                        // this task stops. The row's feedly id is sent along with the row id
                        // string, so the store can drop that exact mark. A category that no longer
                        // exists is skipped, and its mark stays.
                        for (Pair<String, Long> dateAsId : entry.getValue().getReadTimestamps()) {
                            CategorySelection q = new CategorySelection();
                            q.whereId(new long[]{Long.parseLong(dateAsId.first)});
                            // Here c is the cursor, shadowing the outer Context, which is why the
                            // field context provides the content resolver.
                            CategoryCursor c = q.query(account, context.getContentResolver(), new String[]{"category__feedly_id"});
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                ArrayList<String> ids = new ArrayList<>();
                                ids.add(c.getFeedlyId());
                                sendReadAsOf(service, ids, "categories", dateAsId.second, dateAsId.first);
                            }
                            c.close();
                        }
                        if(AppLog.isEnabled())
                            AppLog.log(LOG_TAG, "Sending " + entry.getValue().getUnreadTimestamps().size() + " sourcesToMarkAsReadBefore for: " + service);
                        // Same lookup for sources, taken from getUnreadTimestamps and sent with
                        // type "feeds".
                        for (Pair<String, Long> dateAsId : entry.getValue().getUnreadTimestamps()) {
                            SourceSelection q = new SourceSelection();
                            q.whereId(new long[]{Long.parseLong(dateAsId.first)});
                            SourceCursor c = q.query(account, context.getContentResolver(), new String[]{"source__feedly_id"});
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                ArrayList<String> ids = new ArrayList<>();
                                ids.add(c.getFeedlyId());

                                sendReadAsOf(service, ids, "feeds", dateAsId.second, dateAsId.first);
                            }
                            c.close();
                        }

                        // A positive entry-wide timestamp marks every source as read before it.
                        // All sources are queried without a filter, and empty ids and the
                        // "unsource" id are skipped; the empty id passed along makes a successful
                        // send reset the component's read mark.
                        if(entry.getValue().getTimestamp() > 0) {
                            SourceSelection q = new SourceSelection();
                            SourceCursor c = q.query(account, context.getContentResolver(), new String[]{"source__feedly_id"});
                            ArrayList<String> ids = new ArrayList<>();
                            while (c.moveToNext()) {
                                if(!TextUtils.isEmpty(c.getFeedlyId()) && !c.getFeedlyId().equals("unsource"))
                                    ids.add(c.getFeedlyId());
                            }
                            c.close();
                            sendReadAsOf(service, ids, "feeds", entry.getValue().getTimestamp(), "");
                        }
                    } else
                        ReadOutboxStore.getInstance(c).removeEntries(ComponentName.unflattenFromString(entry.getKey()));
                }
            }
        });
    }

    /**
     * Public so other callers can run work on the same serial thread, after anything already
     * queued.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

}
