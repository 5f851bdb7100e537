package com.bridatra.palabre.testing;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The platform's ContentResolver runs a query (it counts the rows) before it hands the cursor on, so the rows are
 * read even if they change before the cursor is moved; Robolectric's hands on the provider's lazy cursor. This
 * resolver does as the platform does.
 */
@Implements(ContentResolver.class)
public class QueryingContentResolver extends ShadowContentResolver {

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return run(super.query(uri, projection, selection, args, order));
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order, CancellationSignal signal) {
        return run(super.query(uri, projection, selection, args, order, signal));
    }

    private static Cursor run(Cursor cursor) {
        if (cursor != null)
            cursor.getCount();
        return cursor;
    }
}
