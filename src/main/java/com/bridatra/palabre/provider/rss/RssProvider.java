/*
 * Content provider that keeps all the behavior of PalabreContentProvider but gets its database
 * helper from PalabreDatabaseHelper for the separate file palabre_rss.db.
 */
package com.bridatra.palabre.provider.rss;

import android.database.sqlite.SQLiteOpenHelper;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;

public class RssProvider extends PalabreContentProvider {
    private static final String TAG = "RssProvider";

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return PalabreDatabaseHelper.getInstance(getContext(), "palabre_rss.db");
    }
}
