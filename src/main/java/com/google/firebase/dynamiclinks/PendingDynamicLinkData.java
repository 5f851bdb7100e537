/*
 * Wraps link data and exposes its bundle; a null wrapper still yields a usable, empty bundle.
 */
package com.google.firebase.dynamiclinks;

import android.os.Bundle;

import com.google.android.gms.common.util.zzh;
import com.google.android.gms.internal.zzely;

public class PendingDynamicLinkData {
    private final zzely pendingData;

    public PendingDynamicLinkData(zzely data) {
        if(data == null) {
            this.pendingData = null;
        } else {
            // A zero click timestamp is replaced with zzh.zzamg().currentTimeMillis() before the
            // data is stored.
            if(data.getClickTimestamp() == 0L) {
                data.zzca(zzh.zzamg().currentTimeMillis());
            }

            this.pendingData = data;
        }

    }

    public final Bundle getBundle() {
        // Null data gives a new empty Bundle rather than null.
        return this.pendingData == null?new Bundle():this.pendingData.zzcbn();
    }
}
