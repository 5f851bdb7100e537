/*
 * A process-wide singleton stub: getInstance keeps the first instance stored and always returns
 * it, and initialize does nothing.
 */
package com.google.firebase.appindexing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.atomic.AtomicReference;

public final class FirebaseAppIndexing {
    private static final AtomicReference<FirebaseAppIndexing> instance = new AtomicReference<>();

    public static FirebaseAppIndexing getInstance(Context context) {
        // Each call builds a new object, but compareAndSet stores it only while the slot is empty;
        // later ones are discarded.
        instance.compareAndSet(null, new FirebaseAppIndexing(context));
        return instance.get();
    }

    private FirebaseAppIndexing(Context context) {
    }

    public static void initialize(@NonNull FirebaseApp app) {
    }
}
