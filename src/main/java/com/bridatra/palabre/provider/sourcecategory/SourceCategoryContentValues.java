/*
 * Collects the column values for a row of the source_category table. Each setter puts source_id or
 * category_id into the inherited values map and returns this, so calls chain. getContentUri gives
 * the source_category path under the given authority.
 */
package com.bridatra.palabre.provider.sourcecategory;

import android.net.Uri;

import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.base.BaseInsertBuilder;

public class SourceCategoryContentValues extends BaseInsertBuilder {
    public SourceCategoryContentValues() {
    }

    @Override
    public Uri getContentUri(String authority) {
        return Uri.parse(PalabreContentProvider.buildContentUri(authority) + "/source_category");
    }

    public SourceCategoryContentValues setSourceId(long value) {
        values.put("source_id", value);
        return this;
    }

    public SourceCategoryContentValues setCategoryId(long value) {
        values.put("category_id", value);
        return this;
    }
}
