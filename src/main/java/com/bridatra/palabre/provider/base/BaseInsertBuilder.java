/*
 * Holds a ContentValues map that subclass setters fill, then inserts it as one row at the URI the
 * subclass builds for an account, returning the URI the resolver gives back.
 */
package com.bridatra.palabre.provider.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public abstract class BaseInsertBuilder {
    protected final ContentValues values = new ContentValues();

    public abstract Uri getContentUri(String account);

    public Uri insert(String account, ContentResolver contentResolver) {
        return contentResolver.insert(getContentUri(account), getValues());
    }

    public ContentValues getValues() {
        // Returns the field itself, so any changes the caller makes show up in later inserts and
        // updates.
        return values;
    }
}
