/*
 * Abstract entry point for reading and creating dynamic links. getInstance hands out a shared
 * zzemd instance, holding it only through a weak reference.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.internal.zzemd;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;

public abstract class FirebaseDynamicLinks {
    private static WeakReference<FirebaseDynamicLinks> instanceRef;

    public abstract Task<PendingDynamicLinkData> getDynamicLink(@NonNull Intent intent);

    public abstract Task<PendingDynamicLinkData> getDynamicLink(@NonNull Uri uri);

    public abstract a_2.a_3 createDynamicLink();

    public static synchronized FirebaseDynamicLinks getInstance() {
        // Because the reference is weak, an unused instance can be collected and the next call
        // then builds a fresh one. The synchronized method keeps two threads from building two at
        // once.
        FirebaseDynamicLinks instance = instanceRef == null?null:instanceRef.get();
        if(instance == null) {
            instance = new zzemd(FirebaseApp.d().a());
            instanceRef = new WeakReference<FirebaseDynamicLinks>(instance);
        }

        return instance;
    }
}
