/*
 * Snapshot of a search result list: laid-out items, their ids, the pinned ones, the expanded flag,
 * a cursor and paging values. equals and hashCode let two snapshots be compared.
 */
package com.bridatra.palabre.data;

import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;

import java.util.ArrayList;

public class SearchState {
    public ArrayList<ArticleListFragment.SpanLayout> items;
    public ArrayList<ArticleListFragment.SpanLayout> pinnedItems;
    public ArrayList<Integer> ids;
    public ArrayList<Integer> pinnedIds;

    public boolean expanded;
    public ArticleCursor counter;

    public int position;
    public int pageSize;

    @Override
    public boolean equals(Object object) {
        if (object instanceof SearchState) {
            // Row counts of the two cursors are compared first, which avoids the list comparisons
            // when they differ.
            if (counter.getCount() != ((SearchState) object).counter.getCount()) {
                return false;
            }

            SearchState other = (SearchState) object;
            // pinnedItems, position and pageSize are not compared, so states differing only in
            // these are equal.
            return items.equals(other.items)
                && ids.equals(other.ids)
                && pinnedIds.equals(other.pinnedIds)
                && expanded == other.expanded;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals except the cursor, so equal states always hash alike.
        int result = items != null ? items.hashCode() : 0;
        result = 31 * result + (ids != null ? ids.hashCode() : 0);
        result = 31 * result + (pinnedIds != null ? pinnedIds.hashCode() : 0);
        result = 31 * result + (expanded ? 1 : 0);
        return result;
    }
}
