/*
 * Builds a Catalog of sources grouped into categories from a single joined source-category query,
 * run off the main thread by the support-library loader framework. loadInBackground calls
 * buildCategories, which makes one Source2 per cursor row and one Category2 per distinct category
 * id. It then attaches each source to its category and sorts the categories by position. The
 * result reaches callers through deliverResult, which routes via publishResult, and canceled
 * results are dropped. Each onStartLoading forces a new load, and stopping or resetting cancels
 * the one in flight.
 */
package com.bridatra.palabre.loader;

import android.support.v4.content.AsyncTaskLoader;

import com.bridatra.palabre.data.Catalog;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryCursor;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryDetailedLoader extends AsyncTaskLoader<Catalog> {

    /**
     * Passed as the first argument of queryWithAuthority; no where condition is added to the
     * SourceCategorySelection, so every row the query returns is read.
     */
    private final String selection;

    public CategoryDetailedLoader(android.content.Context context, String selection) {
        super(context);

        this.selection = selection;
    }

    public Catalog buildCategories() {
        Catalog catalog = new Catalog();
        List<com.bridatra.palabre.data.Source2> sources = new ArrayList<>();
        // Rows come back by ascending category_id, so before the final sort the categories list is
        // in id order.
        SourceCategoryCursor source= new SourceCategorySelection()
                .queryWithAuthority(this.selection, getContext().getContentResolver(), null, "category_id ASC");
        List<com.bridatra.palabre.data.Category2> categories = new ArrayList<>();

        // A null cursor leaves both lists empty, and an empty Catalog is returned.
        if (source != null) {
            while (source.moveToNext()) {

                com.bridatra.palabre.data.Source2 source2 = new com.bridatra.palabre.data.Source2();

                // Articles are not loaded here; each source starts with an empty list.
                source2.articles = new ArrayList<>();
                source2.name = source.getSourceTitle();
                source2.title = String.valueOf(source.getSourceId());
                // lastUpdated carries the row's category id, and the join loop below matches
                // sources to categories on it.
                source2.lastUpdated = source.getCategoryId();
                source2.description = source.getUrl();
                source2.language = source.getIconUrl();
                source2.siteUrl = source.getDataUrl();
                source2.hidden = source.getSourceNotification();
                source2.unreadCount = source.getSourceAutoMarkAsRead();
                source2.pinned = source.getSourceHideCover();
                source2.subscribed = source.getSourceAutoReadability();
                source2.icon = source.getCategoryTitle();
                source2.logoUrl = source.getSourceFeedlyId();
                source2.feedUrl = source.getCategoryFeedlyId();
                source2.sortOrder = source.getOrderIndex();
                source2.muted = source.getCategoryNotification();
                source2.totalCount = source.getCategoryAutoMarkAsRead();
                source2.premium = source.getCategoryHideCover();
                source2.offline = source.getCategoryAutoReadability();


                sources.add(source2);

                // The scan does not stop at a match; it only needs to know whether this category
                // id has been seen.
                boolean exist = false;
                for (com.bridatra.palabre.data.Category2 category : categories) {

                    if (category.id == source.getCategoryId()) {
                        exist = true;
                    }
                }
                if (!exist) {

                    // The first row seen for a category id supplies all of its fields. For rows
                    // with category ids 3, 3, 5, only the first id-3 row and the id-5 row create
                    // categories.
                    com.bridatra.palabre.data.Category2 category = new com.bridatra.palabre.data.Category2();
                    category.id = source.getCategoryId();
                    category.name = source.getCategoryTitle();
                    category.slug = source.getCategoryFeedlyId();
                    category.position = source.getOrderIndex();
                    category.favorite = source.getCategoryNotification();
                    category.unread = source.getCategoryAutoMarkAsRead();
                    category.premium = source.getCategoryAutoReadability();
                    category.locked = source.getCategoryHideCover();
                    categories.add(category);
                }

            }
            // Closed only after every row has been read; the null branch has nothing to close.
            source.close();
        }

        // Each source joins every category whose id equals its lastUpdated. Cost grows as sources
        // times categories.
        for (com.bridatra.palabre.data.Source2 source2 : sources) {

            for (com.bridatra.palabre.data.Category2 category : categories) {

                if (category.id == source2.lastUpdated) {
                    category.sources.add(source2);
                }
            }
        }

        // Orders categories by ascending position, for example positions 7 and 2 put the second
        // category first.
        Collections.sort(categories, new Comparator<com.bridatra.palabre.data.Category2>() {
            public int compareByOrder(com.bridatra.palabre.data.Category2 category1, com.bridatra.palabre.data.Category2 category2) {
                return category1.position - category2.position;
            }

            @Override
            public int compare(com.bridatra.palabre.data.Category2 first, com.bridatra.palabre.data.Category2 second) {
                return compareByOrder(first, second);
            }
        });


        catalog.setSources(sources);
        catalog.setCategories(categories);
        return catalog;
    }


    public void publishResult(Catalog catalog) {
        // deliverResult routes here, so results reach the base loader only through this call.
        super.deliverResult(catalog);
    }

    /**
     * A canceled Catalog is dropped with no cleanup, because it holds no cursor or other open
     * resource.
     */
    public void discardResult(Catalog catalog) { /* Do nothing */ }

    @Override
    protected void onReset() {
        // Reset only cancels any running load; no cached result is kept to clear.
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        // No earlier result is kept, so every start runs buildCategories again.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(Catalog data) {
        publishResult(data);
    }

    @Override
    public Catalog loadInBackground() {
        // Runs on the loader's worker thread, so the content query stays off the main thread.
        return buildCategories();
    }

    @Override
    public void onCanceled(Catalog data) {
        discardResult(data);
    }
}
