/*
 * Reads an invitation from dynamic-link data. It returns a zzdvt over the link's bundle only when
 * that bundle holds a non-null InvitationId string, and otherwise returns null.
 */
package com.google.firebase.appinvite;

import android.os.Bundle;

import com.google.android.gms.internal.zzdvt;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public abstract class AppInvite {
    public static AppInvite getInvitation(PendingDynamicLinkData pendingLinkData) {
        Bundle bundle = pendingLinkData.getBundle();
        if (bundle != null && bundle.getString("com.google.firebase.appinvite.fdl.extension.InvitationId",
                null) != null) {
            return new zzdvt(bundle);
        } else {

            return null;
        }
    }

    public abstract String getInvitationId();

}
