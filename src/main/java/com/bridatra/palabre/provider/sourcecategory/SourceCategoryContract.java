/*
 * Describes the source_category table to callers: a default projection of _id, source_id and
 * category_id, and its content URI. The URI is built either from the provider's default content
 * URI or from a given authority.
 */
package com.bridatra.palabre.provider.sourcecategory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatra.palabre.provider.PalabreContentProvider;

public class SourceCategoryContract implements BaseColumns {
    public SourceCategoryContract() {
    }

    public static final String[] projection = {
            BaseColumns._ID,
            "source_id",
            "category_id",
    };

    public static Uri getContentUri() {
        return Uri.parse(PalabreContentProvider.getContentUri() + "/source_category");
    }

    public static Uri getContentUri(String authority) {
        return Uri.parse(PalabreContentProvider.buildContentUri(authority) + "/source_category");
    }
}
