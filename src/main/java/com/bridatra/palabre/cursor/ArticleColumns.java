/*
 * Names the article table, the article_with_source view and the column aliases that article
 * queries and ArticleCursor share. Each projection array lists SQL select expressions of the form
 * "table.column AS alias". Rows therefore come back under the aliases held in the *Column fields,
 * and a cursor getter can only read an alias that the chosen projection supplies. The projections
 * differ in which article and source columns they fetch. buildUri forms the content URI that
 * queries are sent to.
 */
package com.bridatra.palabre.cursor;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bridatra.palabre.provider.PalabreContentProvider;

/**
 * This class describe the structure of an Article
 */
public class ArticleColumns implements BaseColumns {

    /**
     * Package-private, unlike the other names here, so only classes in this package see the raw
     * table name.
     */
    static String articleTable = "article";
    public static String articleWithSourceView = "article_with_source";

    /**
     * These are aliases, not stored column names. Each one matches the AS part of a projection
     * entry: "article.title AS article_title" is read back through titleColumn.
     */
    public static String idColumn = "_id";
    public static String titleColumn = "article_title";
    public static String summaryColumn = "article_summary";
    public static String contentColumn = "article_content";
    public static String dateColumn = "article_date";
    public static String authorColumn = "article_author";
    public static String linkUrlColumn = "article_link_url";
    public static String sourceIdColumn = "article_source_id";
    public static String noteColumn = "article_note";
    public static String feedlyIdColumn = "article_feedly_id";
    public static String fullContentColumn = "article_full_content";
    public static String readColumn = "article_read";
    public static String savedColumn = "article_saved";
    public static String imageColumn = "article_image";
    public static String offlineColumn = "article_offline";

    /**
     * Source aliases are the qualified source column with its dot replaced by an underscore, so
     * "source.source__title" becomes "source_source__title".
     */
    public static String sourceTitleColumn = "source_source__title";
    public static String sourceIconUrlColumn = "source_icon_url";
    public static String sourceIdAliasColumn = "source_source._id";

    public static String idColumnAlias = ArticleColumns.idColumn;

    /**
     * Holds article and source columns but not the offline or full-content aliases, so isOffline
     * and getFullContent have nothing to read from rows built with it.
     */
    public static String[] fullProjection = {
        "article._id AS _id",
        "article.title AS article_title",
        "article.summary AS article_summary",
        "article.content AS article_content",
        "article.date AS article_date",
        "article.author AS article_author",
        "article.link_url AS article_link_url",
        "article.note AS article_note",
        "article.source_id AS article_source_id",
        "article.feedly_id AS article_feedly_id",
        "article.read AS article_read",
        "article.saved AS article_saved",
        "article.image AS article_image",

        "source._id AS source__id",
        "source.source__title AS source_source__title",
        "source.icon_url AS source_icon_url",
    };

    /**
     * Holds article columns only, with no title, summary or source fields, so the source getters
     * have no alias to read from rows built with it.
     */
    public static String[] listProjection = {
        "article._id AS _id",
        "article.date AS article_date",
        "article.link_url AS article_link_url",
        "article.note AS article_note",
        "article.source_id AS article_source_id",
        "article.feedly_id AS article_feedly_id",
        "article.read AS article_read",
        "article.saved AS article_saved",
        "article.image AS article_image",
        "article.offline AS article_offline",
    };

    /**
     * Carries both content and full_content, plus the source name and icon, but has no _id alias.
     */
    public static String[] contentProjection = {
        "article.title AS article_title",
        "article.summary AS article_summary",
        "article.source_id AS article_source_id",
        "article.author AS article_author",
        "article.content AS article_content",
        "article.full_content AS article_full_content",
        "article.offline AS article_offline",
        "article.link_url AS article_link_url",
        "article.image AS article_image",

        "source.source__title AS source_source__title",
        "source._id AS source__id",
        "source.icon_url AS source_icon_url",
    };

    /**
     * substr keeps at most 200 characters of the summary, so list rows do not carry whole
     * summaries.
     */
    public static String[] listPreviewProjection = {
            "article._id AS _id",
            "article.title AS article_title",
            "substr(article.summary,0 , 200) AS article_summary",
            "article.date AS article_date",
            "article.note AS article_note",
            "article.link_url AS article_link_url",
            "article.source_id AS article_source_id",
            "article.feedly_id AS article_feedly_id",
            "article.read AS article_read",
            "article.saved AS article_saved",
            "article.image AS article_image",
            "article.offline AS article_offline",

            "source._id AS source__id",
            "source.source__title AS source_source__title",
            "source.icon_url AS source_icon_url",
    };

    public static String[] briefProjection = {
        "article.title AS article_title",
        "article.summary AS article_summary",
        "article.source_id AS article_source_id",

        "source.source__title AS source_source__title",
        "source.icon_url AS source_icon_url",
    };

    public static String[] detailProjection = {
            "article._id AS _id",
            "article.title AS article_title",
            "article.content AS article_content",
            "article.note AS article_note",
            "article.date AS article_date",
            "article.image AS article_image",
            "article.date AS article_date",

            "source.source__title AS source_source__title",
            "source.icon_url AS source_icon_url",
    };

    public static String[] cardProjection = {
            "article._id AS _id",
            "article.title AS article_title",
            "article.date AS article_date",
            "article.image AS article_image",

            "source.source__title AS source_source__title",
            "source.icon_url AS source_icon_url",
    };

    public static String[] linkProjection = {
            "article.title AS article_title",
            "article.link_url AS article_link_url",
            "article.image AS article_image",

            "source.source__title AS source_source__title",
            "source.icon_url AS source_icon_url",
    };

    /**
     * A single count(*) column, aliased count, for counting the rows that match a selection.
     */
    public static String[] countProjection = {"count(*) as count"};

    /**
     * Uses the given authority when one is set; for null or "" it falls back to the provider's own
     * content URI. For example, path "article_with_source" with no authority gives the provider
     * URI followed by "/article_with_source".
     */
    public static Uri buildUri(String authority, String path) {
        if (!TextUtils.isEmpty(authority))
            return Uri.parse("content://" + authority + "/" + path);
        else
            return Uri.parse(PalabreContentProvider.getContentUri() + "/" + path);
    }
}
