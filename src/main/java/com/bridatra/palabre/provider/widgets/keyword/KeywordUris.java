/*
 * Content URI for keywords: the widgets provider's content URI with "/keywords" appended.
 */
package com.bridatra.palabre.provider.widgets.keyword;

import android.net.Uri;

import com.bridatra.palabre.provider.widgets.WidgetsProvider;

public class KeywordUris {
    public static final Uri CONTENT_URI = Uri.parse(WidgetsProvider.getContentUri() + "/keywords");
}
