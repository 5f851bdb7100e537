/*
 * Sends one batch of article ids as read or unread for one account component, then clears the
 * matching set in ReadStore. For the FEEDLY component it posts directly through FeedlyClient,
 * loading access and refresh tokens from the default preferences into ReadOutbox's shared token
 * the first time. Other components get the ids through an ExtensionService intent. It runs on the
 * ReadOutbox handler thread, queued by enqueueReadMarks.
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
import java.util.Set;

class ReadMarkRunnable implements Runnable {
    final ReadOutbox outbox;
    final Set ids;
    final ComponentName component;
    final boolean read;

    ReadMarkRunnable(ReadOutbox outbox, Set ids, ComponentName component, boolean read) {
        this.outbox = outbox;
        this.ids = ids;
        this.component = component;
        this.read = read;
    }

    @Override
    public void run() {
        // An empty set does nothing: no request is made, no service is started and nothing is
        // cleared.
        if (ids.size() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(outbox.context);
            String token;
            String refreshToken;
            if (component.equals(AccountComponents.FEEDLY)) {
                if (outbox.feedlyToken == null) {
                    token = prefs.getString("FEEDLY_TOKEN", "");
                    refreshToken = prefs.getString("FEEDLY_REFRESH_TOKEN", "");
                    // Without a stored access token the batch is skipped and the ids stay in
                    // ReadStore for a later flush.
                    if (TextUtils.isEmpty(token)) {
                        return;
                    }
                    outbox.feedlyToken = new FeedlyToken();
                    outbox.feedlyToken.setAccess_token(token);
                    outbox.feedlyToken.setRefresh_token(refreshToken);
                }
                if (outbox.feedlyToken.getAccess_token() != null) {
                    // The stored set is cleared only when sendReadMarks returns true, so a failed
                    // request leaves the ids to be sent again on the next flush.
                    if (FeedlyClient.sendReadMarks(outbox.context, ids, read)) {
                        if (read) {
                            ReadStore.getInstance(outbox.context).clearReadArticles(component.flattenToShortString());
                        } else {
                            ReadStore.getInstance(outbox.context).clearPendingRemovals(component.flattenToShortString());
                        }
                    }
                }

            } else {
                // The raw set is copied into an ArrayList because the Bundle extra takes one; this
                // local name shadows the field.
                ArrayList<String> ids = new ArrayList<>();
                for (String id : (Set<String>) this.ids) {
                    ids.add(id);
                }
                if (Logger.isLogging()) Logger.log(ReadOutbox.tag, "launching ExtensionService");
                Intent intent = new Intent(outbox.context, ExtensionService.class);
                intent.setAction("com.bridatra.palabre.extra.SEND_READ");
                Bundle extras = new Bundle();
                // The component name put in the extras is the application's own, taken from
                // PalabreApplication, not the target component held by this runnable.
                extras.putString("com.bridatra.palabre.extra.COMPONENT_NAME", PalabreApplication.getComponentName().flattenToShortString());
                extras.putStringArrayList("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS", ids);
                extras.putBoolean("com.bridatra.palabre.extra.EXTRA_VALUE", read);
                intent.putExtras(extras);
                // From Android O on, the service is started as a foreground service, and the
                // FOREGROUND extra is set only on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("FOREGROUND", true);
                    outbox.context.startForegroundService(intent);
                } else
                    outbox.context.startService(intent);
                // For extensions the set is cleared as soon as the service is started, without
                // waiting for a result.
                if (read) {
                    ReadStore.getInstance(outbox.context).clearReadArticles(component.flattenToShortString());
                } else {
                    ReadStore.getInstance(outbox.context).clearPendingRemovals(component.flattenToShortString());
                }
            }
        }
    }
}
