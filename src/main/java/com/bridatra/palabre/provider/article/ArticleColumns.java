/*
 * Defines the article table's column names and builds its content URIs by appending "/article"
 * either to the provider's default base URI or to one built for a given account. The columns array
 * lists _ID and then every name declared here, in declaration order, so it can be passed as a
 * projection covering each article column.
 */
package com.bridatra.palabre.provider.article;

import android.net.Uri;
import android.provider.BaseColumns;

import com.bridatra.palabre.provider.PalabreContentProvider;

public class ArticleColumns implements BaseColumns{

    public static Uri getContentUri() {
        return Uri.parse(PalabreContentProvider.getContentUri()+"/article");
    }

    /**
     * Same path as getContentUri(), but the base comes from buildContentUri(account) instead of
     * the default.
     */
    public static Uri getContentUri(String account) {
        return Uri.parse(PalabreContentProvider.buildContentUri(account)+"/article");
    }

    public static final String TITLE = "title";

    public static final String SUMMARY = "summary";

    public static final String CONTENT = "content";

    public static final String FULL_CONTENT = "full_content";

    public static final String DATE = "date";

    public static final String LINK_URL = "link_url";

    public static final String FEEDLY_ID = "feedly_id";

    public static final String AUTHOR = "author";

    public static final String IMAGE = "image";

    public static final String NOTE = "note";

    public static final String READ = "read";

    public static final String SAVED = "saved";

    public static final String OFFLINE = "offline";

    public static final String SOURCE_ID = "source_id";

	/**
	 * Holds _ID followed by all fourteen other names, in the order they are declared above.
	 */
	public static final String[] columns = new String[] {
        _ID,
        TITLE,
        SUMMARY,
        CONTENT,
        FULL_CONTENT,
        DATE,
        LINK_URL,
        FEEDLY_ID,
        AUTHOR,
        IMAGE,
        NOTE,
        READ,
        SAVED,
        OFFLINE,
        SOURCE_ID,
	};

}
