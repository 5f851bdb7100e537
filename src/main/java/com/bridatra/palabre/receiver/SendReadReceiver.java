/*
 * Flushes the FeedlyReadOutbox instance obtained for this context on every broadcast received; the
 * intent's action and data are ignored.
 */
package com.bridatra.palabre.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;

public class SendReadReceiver extends BroadcastReceiver {

    private static final String tag = "SendReadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FeedlyReadOutbox.getInstance(context).flush();
    }
}
