/*
 * Builds a Catalog of sources grouped into categories from the joined source-category query, using
 * the framework android.content.AsyncTaskLoader. buildCategories turns each cursor row into a
 * Source2 and creates one Category2 for each new category id. It then adds each source to the
 * category whose id matches and sorts the categories by position. Results pass through
 * deliverResult to publishResult, and canceled ones are ignored. Each start forces a fresh load,
 * and stop or reset cancels it.
 */
package com.bridatra.palabre.loader;

import android.content.AsyncTaskLoader;

import com.bridatra.palabre.data.Catalog;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryCursor;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CategoryListLoader extends AsyncTaskLoader<Catalog> {
    /**
     * Passed as the first argument of queryWithAuthority; the selection itself gets no where
     * clause.
     */
    private final String selection;

    public CategoryListLoader(android.content.Context context, String selection) {
        super(context);

        this.selection = selection;
    }

    public Catalog buildCategories() {
        Catalog catalog = new Catalog();
        List<Source2> sources = new ArrayList<>();
        SourceCategoryCursor sourceCategoryCursor = new SourceCategorySelection()
                .queryWithAuthority(this.selection, getContext().getContentResolver(), null, "category_id ASC");
        List<Category2> categories = new ArrayList<>();

        // If the query returns null, no rows are read and the Catalog holds two empty lists.
        if (sourceCategoryCursor != null) {
            while (sourceCategoryCursor.moveToNext()) {

                Source2 source = new Source2();

                source.articles = new ArrayList<>();
                source.name = sourceCategoryCursor.getSourceTitle();
                source.title = String.valueOf(sourceCategoryCursor.getSourceId());
                // The category id is stored in lastUpdated, and the join after the loop matches on
                // this field.
                source.lastUpdated = sourceCategoryCursor.getCategoryId();
                source.description = sourceCategoryCursor.getUrl();
                source.language = sourceCategoryCursor.getIconUrl();
                source.siteUrl = sourceCategoryCursor.getDataUrl();
                source.hidden = sourceCategoryCursor.getSourceNotification();
                // Fewer fields are filled here than in the detailed loader, so the fields left
                // unset keep their Source2 defaults.
                source.icon = sourceCategoryCursor.getCategoryTitle();
                source.logoUrl = sourceCategoryCursor.getSourceFeedlyId();
                source.feedUrl = sourceCategoryCursor.getCategoryFeedlyId();
                source.sortOrder = sourceCategoryCursor.getOrderIndex();
                source.muted = sourceCategoryCursor.getCategoryNotification();

                sources.add(source);

                boolean exist = false;
                // The loop only detects whether this category id already has a Category2; it does
                // not stop early.
                for (Category2 category : categories) {

                    if (category.id == sourceCategoryCursor.getCategoryId()) {
                        exist = true;
                    }
                }
                if (!exist) {

                    // Only the first row of each category id sets its name, slug, position and
                    // favorite.
                    Category2 category = new Category2();
                    category.id = sourceCategoryCursor.getCategoryId();
                    category.name = sourceCategoryCursor.getCategoryTitle();
                    category.slug = sourceCategoryCursor.getCategoryFeedlyId();
                    category.position = sourceCategoryCursor.getOrderIndex();
                    category.favorite = sourceCategoryCursor.getCategoryNotification();
                    categories.add(category);
                }

            }
            // The cursor is closed only once every row has been consumed.
            sourceCategoryCursor.close();
        }

        // Each source joins every category whose id equals its lastUpdated; with unique category
        // ids that is exactly one. Cost grows as sources times categories.
        for (Source2 source : sources) {

            for (Category2 category : categories) {

                if (category.id == source.lastUpdated) {
                    category.sources.add(source);
                }
            }
        }

        // Sorts ascending by position; a category at position 1 comes before one at position 4.
        Collections.sort(categories, new Comparator<Category2>() {
            public int compareByOrder(Category2 category1, Category2 category2) {
                return category1.position - category2.position;
            }

            @Override
            public int compare(Category2 first, Category2 second) {
                return compareByOrder(first, second);
            }
        });


        catalog.setSources(sources);
        catalog.setCategories(categories);
        return catalog;
    }


    public void publishResult(Catalog catalog) {
        // deliverResult forwards here, so this is the single path to the base delivery.
        super.deliverResult(catalog);
    }

    public void discardResult(Catalog catalog) { /* Do nothing */ }

    @Override
    protected void onReset() {
        // Reset cancels any load in flight and nothing else.
        onStopLoading();
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start rebuilds the Catalog.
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
        return buildCategories();
    }

    @Override
    public void onCanceled(Catalog data) {
        // Canceled Catalogs are dropped without any cleanup.
        discardResult(data);
    }
}
