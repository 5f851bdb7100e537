/*
 * Wraps a query Cursor and reads each article field by its alias name from ArticleColumns, so a
 * getter only works on rows queried with a projection that includes its alias. ArticleQueryBuilder
 * returns its results in this type. Getters read the current row, so the caller positions the
 * cursor first.
 */
package com.bridatra.palabre.cursor;

import android.database.Cursor;

import com.bridatra.palabre.provider.base.BaseCursor;

import java.util.Date;

/**
 * Helper for loading a list of articles.
 */
public class ArticleCursor extends BaseCursor
{

    public ArticleCursor(Cursor cursor)
    {
        super(cursor);
    }

    /**
     * Reads the "_id" alias, which contentProjection, briefProjection, linkProjection and
     * countProjection do not supply.
     */
    public long getId()
    {
        return getLongByName(ArticleColumns.idColumn);
    }

    public String getTitle()
    {
        return getString(getColumnIndexCached(ArticleColumns.titleColumn));
    }

    public String getSummary()
    {
        return getString(getColumnIndexCached(ArticleColumns.summaryColumn));
    }

    public Integer getNote()
    {
        return getInt(getColumnIndexCached(ArticleColumns.noteColumn));
    }

    public String getContent()
    {
        return getString(getColumnIndexCached(ArticleColumns.contentColumn));
    }

    public String getFeedlyId()
    {
        return getString(getColumnIndexCached(ArticleColumns.feedlyIdColumn));
    }

    public String getFullContent()
    {
        return getString(getColumnIndexCached(ArticleColumns.fullContentColumn));
    }

    public Date getDate()
    {
        return getDateByName(ArticleColumns.dateColumn);
    }

    public String getAuthor()
    {
        return getString(getColumnIndexCached(ArticleColumns.authorColumn));
    }

    public String getLinkUrl()
    {
        return getString(getColumnIndexCached(ArticleColumns.linkUrlColumn));
    }

    public String getImage()
    {
        return getString(getColumnIndexCached(ArticleColumns.imageColumn));
    }

    public String getSourceTitle()
    {
        return getString(getColumnIndexCached(ArticleColumns.sourceTitleColumn));
    }

    public String getSourceIconUrl()
    {
        return getString(getColumnIndexCached(ArticleColumns.sourceIconUrlColumn));
    }

    /**
     * Reads the article's own source_id alias, not the source table's _id.
     */
    public long getSourceId()
    {
        return getLongByName(ArticleColumns.sourceIdColumn);
    }

    public boolean isRead()
    {
        return getBooleanByName(ArticleColumns.readColumn);
    }

    public boolean isSaved()
    {
        return getBooleanByName(ArticleColumns.savedColumn);
    }

    public boolean isOffline()
    {
        return getBooleanByName(ArticleColumns.offlineColumn);
    }
}
