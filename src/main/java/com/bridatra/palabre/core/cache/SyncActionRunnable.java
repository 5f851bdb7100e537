/*
 * Sends one mark-as-read-before-timestamp action for one account component and then clears the
 * ReadStore mark it came from. FEEDLY actions go through FeedlyClient.sendFeedAction, using tokens
 * loaded from the default preferences into ReadOutbox's shared token. Any other component receives
 * the action through an ExtensionService intent. The type and extraId together select which mark
 * is cleared: a category mark, a single source mark, or the mark-below value for all sources.
 */
package com.bridatra.palabre.core.cache;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.data.FeedlyToken;
import com.bridatra.palabre.extensions.AccountComponents;
import com.bridatra.palabre.service.ExtensionService;
import com.bridatra.palabre.sync.Logger;

import java.util.ArrayList;

class SyncActionRunnable implements Runnable {
    final ReadOutbox outbox;
    final long timestamp;
    final ComponentName component;
    final String type;
    final ArrayList ids;
    final String extraId;

    SyncActionRunnable(ReadOutbox outbox, long timestamp, ComponentName component, String type, ArrayList ids, String extraId) {
        this.outbox = outbox;
        this.timestamp = timestamp;
        this.component = component;
        this.type = type;
        this.ids = ids;
        this.extraId = extraId;
    }

    @Override
    public void run() {
        // A zero or negative timestamp means there is no mark, so the action is dropped without
        // touching ReadStore.
        if (timestamp > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(outbox.context);
            String token;
            String refreshToken;
            if (component.equals(AccountComponents.FEEDLY)) {
                if (outbox.feedlyToken == null) {
                    token = prefs.getString("FEEDLY_TOKEN", "");
                    refreshToken = prefs.getString("FEEDLY_REFRESH_TOKEN", "");
                    // With no access token the method returns early and leaves the mark in
                    // ReadStore, so a later flush retries it.
                    if (TextUtils.isEmpty(token)) {
                        return;
                    }
                    outbox.feedlyToken = new FeedlyToken();
                    outbox.feedlyToken.setAccess_token(token);
                    outbox.feedlyToken.setRefresh_token(refreshToken);
                }
                if (outbox.feedlyToken.getAccess_token() != null) {
                    // The mark is cleared only when the request returns true.
                    if (FeedlyClient.sendFeedAction(outbox.context, type, timestamp, ids)) {
                        // A categories action clears the category mark named by extraId. For
                        // feeds, an empty extraId means the mark for all sources from
                        // OutboxFlushTask: extraId "" resets mark-below, while "42" removes the
                        // source mark for row 42.
                        if (type.equals("categories")) {
                            ReadStore.getInstance(outbox.context).removeReadBelowMark(component.flattenToShortString(), extraId);
                        } else {
                            if (!TextUtils.isEmpty(extraId)) {
                                ReadStore.getInstance(outbox.context).removeReadBelowOutboxMark(component.flattenToShortString(), extraId);
                            } else {
                                ReadStore.getInstance(outbox.context).resetMarkBelow(component.flattenToShortString());
                            }
                        }
                    }
                }
            } else {
                if (Logger.isLogging()) Logger.log(ReadOutbox.tag, "launching ExtensionService");
                Intent intent = new Intent(outbox.context, ExtensionService.class);
                intent.setAction("com.bridatra.palabre.extra.SEND_READ_AS_OF");
                Bundle extras = new Bundle();
                extras.putString("com.bridatra.palabre.extra.COMPONENT_NAME", PalabreApplication.getComponentName().flattenToShortString());
                String extraType = type;
                String itemId;
                // Extensions receive one id or none. A single-id list keeps its type and id, while
                // any other size, such as the list of every source behind a mark for all sources,
                // becomes type all with an empty id.
                if (ids.size() == 1) {
                    itemId = (String) ids.get(0);
                } else {
                    extraType = "all";
                    itemId = "";
                }
                extras.putString("com.bridatra.palabre.extra.EXTRA_TYPE", extraType);
                extras.putString("com.bridatra.palabre.extra.EXTRA_ID", itemId);
                extras.putLong("com.bridatra.palabre.extra.EXTRA_TIMESTAMP", timestamp);
                intent.putExtras(extras);
                // On Android O and later the service is started in the foreground and carries the
                // FOREGROUND extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("FOREGROUND", true);
                    outbox.context.startForegroundService(intent);
                } else
                    outbox.context.startService(intent);
                // The mark is cleared right after the service is started; no result from the
                // extension is awaited.
                if (type.equals("categories")) {
                    ReadStore.getInstance(outbox.context).removeReadBelowMark(component.flattenToShortString(), extraId);
                } else {
                    if (!TextUtils.isEmpty(extraId)) {
                        ReadStore.getInstance(outbox.context).removeReadBelowOutboxMark(component.flattenToShortString(), extraId);
                    } else {
                        ReadStore.getInstance(outbox.context).resetMarkBelow(component.flattenToShortString());
                    }
                }
            }
        }
    }
}
