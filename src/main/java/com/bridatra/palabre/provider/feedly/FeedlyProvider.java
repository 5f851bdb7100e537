/*
 * Content provider that keeps all the behavior of PalabreContentProvider but gets its database
 * helper from PalabreDatabaseHelper for the file palabre.db.
 */
package com.bridatra.palabre.provider.feedly;

import android.database.sqlite.SQLiteOpenHelper;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;

public class FeedlyProvider extends PalabreContentProvider {
    private static final String TAG = "FeedlyProvider";

    @Override
    protected SQLiteOpenHelper createDatabaseHelper() {
        return PalabreDatabaseHelper.getInstance(getContext(), "palabre.db");
    }
}
