/*
 * Loads a list of articles in the background and packs it into a SearchState: an open preview
 * cursor plus two card layouts, one regular and one alternate, built from the positions of
 * highlighted articles. loadInBackground runs loadArticles, which picks the sort direction,
 * collects highlight positions from a side query and opens the preview cursor. It then calls
 * buildLayout once with random false and once with random true. Delivery hands the cursor to the
 * consumer. A result that is cancelled, is null or arrives after reset has its cursor closed here
 * instead. Only the first start request forces a load.
 */
package com.bridatra.palabre.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.data.HistoryStore;
import com.bridatra.palabre.data.SearchState;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceColumns;
import com.bridatra.palabre.provider.source.SourceCursor;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.ui.fragment.ArticleListFragment.SpanLayout;
import com.bridatra.palabre.util.AdConfig;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * An helper to asynchronously load a list of articles according to the parameters
 *
 */
public class ArticleListLoader extends AsyncTaskLoader<SearchState> {

    private static final String TAG = "c";
    private boolean firstRun = true;
    /**
     * Set by the first onStartLoading and never cleared. Later start requests, including those
     * after a reset, therefore do not force a new load.
     */
    private boolean loadStarted;

    /**
     * The preview cursor is handed to the consumer as SearchState.counter; this loader closes it
     * only when its state is cancelled or dropped, never once delivered.
     */
    private ArticleCursor articleCursor;

    private final String sourceId, categoryId, tagId;
    private final long filterId;
    private final boolean starredOnly;
    private final boolean showAll;

    /**
     * Result of one buildLayout pass: the cell sequence, the positions where extra full-width
     * slots go, and the row width in spans that the pass used.
     */
    private class Layout {
        public ArrayList<com.bridatra.palabre.ui.fragment.ArticleListFragment.SpanLayout> cells;
        public ArrayList<Integer> fullWidthPositions;
        int layoutType;
    }

    /**
     * A non-empty sourceId or categoryId is parsed as a long in loadArticles, so a non-numeric
     * value makes the load throw NumberFormatException. A filterId of -1 or less turns the
     * notification filter off. When picking the query, filterId wins over showAll, and showAll
     * wins over starredOnly.
     */
    public ArticleListLoader(final Context context, final String categoryId, final String sourceId, final String tagId, boolean starredOnly, boolean showAll, long filterId) {
        super(context);
        this.categoryId = categoryId;
        this.sourceId = sourceId;
        this.tagId = tagId;
        this.starredOnly = starredOnly;
        this.showAll = showAll;
        this.filterId = filterId;
    }

    // Builds the card layout for totalCount articles; highlighted articles get popular cards.
    private Layout buildLayout(ArrayList<Integer> highlights, int totalCount, boolean random) {
        boolean isTablet = ViewUtils.isTablet(getContext());
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        // Only LIST and LIST_BIG count as list mode; every other view type gets one of the
        // magazine patterns below.
        boolean isList = ListViewType.fromPreferences(sharedPreferences) == ListViewType.LIST || ListViewType.fromPreferences(sharedPreferences) == ListViewType.LIST_BIG;

        ArrayList<SpanLayout> list = new ArrayList<>();
        ArrayList<SpanLayout> layouts = new ArrayList<>();
        ArrayList<Integer> cellsPosition = new ArrayList<>();

        // layoutType is the width of one row in spans. countHole below counts the spans still free
        // in the current row and is reset to layoutType whenever the row fills. List mode keeps 1
        // and uses a single LIST cell.
        int layoutType = 1;
        int itemsInLayout = 0;

        AppLog.debug(TAG, "IsList: " + isList);

        if (isList) {
            list.add(SpanLayout.LIST);
            layoutType = 1;
        } else if (!isTablet && !random) {
            layouts.add(SpanLayout.VERTICAL);
            layouts.add(SpanLayout.VERTICAL);
            layouts.add(SpanLayout.SIMPLE);

            layoutType = 2;
        } else if (!isTablet && random) {
            layouts.add(SpanLayout.VERTICAL);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL);
            layouts.add(SpanLayout.VERTICAL);
            layouts.add(SpanLayout.VERTICAL);
            layouts.add(SpanLayout.SIMPLE_3);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL);
            layoutType = 3;
        } else if (isTablet && !random) {
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.SIMPLE_6);

            layouts.add(SpanLayout.VERTICAL_3);
            layouts.add(SpanLayout.VERTICAL_3);
            layouts.add(SpanLayout.SIMPLE_6);
            layouts.add(SpanLayout.VERTICAL_2);

            layouts.add(SpanLayout.VERTICAL_4);
            layouts.add(SpanLayout.VERTICAL_4);
            layouts.add(SpanLayout.VERTICAL_2);
            layoutType = 6;
        } else if (isTablet && random) {
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL_4);
            layouts.add(SpanLayout.SIMPLE_4);
            layouts.add(SpanLayout.SIMPLE_4);
            layouts.add(SpanLayout.VERTICAL_3);
            layouts.add(SpanLayout.VERTICAL_3);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL_4);
            layouts.add(SpanLayout.VERTICAL_2);
            layouts.add(SpanLayout.VERTICAL_2);
            layoutType = 8;
        }

        // the list mode shows a single list cell and no magazine layout
        if (!isList) {
            // The first slot comes after 12 items, or after totalCount - 1 items when fewer than
            // 12 articles load. For example, 5 articles give 4, which is reached at i = 3. Later
            // slots follow every AdConfig.itemsBetweenAds items.
            int ad_increment = AdConfig.itemsBetweenAds;
            int first_increment = 12;

            if (totalCount < 12) {
                first_increment = totalCount - 1;
            }

            int countHole = layoutType;
            int adsInserted = 0;
            int index = 0;

            for (int i = 0; i < totalCount; i++) {
                itemsInLayout++;

                // Slots are placed only at the start of a row, so an overdue slot waits for the
                // next row start. The first slot is recorded at i itself. Later ones add
                // adsInserted, because each earlier slot shifts the following entries by one: with
                // 10 between slots, a first slot at 11 is followed by one due at i = 21 and stored
                // as 22.
                if ((itemsInLayout >= first_increment) && adsInserted == 0 && countHole == layoutType) {
                    cellsPosition.add(i);
                    itemsInLayout = 0;
                    adsInserted++;
                }

                if ((itemsInLayout >= ad_increment) && countHole == layoutType) {

                    cellsPosition.add(i + adsInserted);
                    itemsInLayout = 0;
                    adsInserted++;
                }

                // A highlighted article gets a popular cell. For layoutType 2, 3 and 6 that cell
                // takes a whole row, so countHole is reset to a full row. Only the 8-span tablet
                // pattern fits it into a partly filled row.
                if (highlights.contains(i)) {
                    // In the 8-span row, POPULAR_5 is used when exactly 5 spans are free. When
                    // fewer than 4 are free, a mode-0 cell of exactly the free width is used, and
                    // nothing is added if none matches. Otherwise POPULAR_4 is used.
                    if (layoutType == 8) {
                        if (countHole == 5) {
                            list.add(SpanLayout.POPULAR_5);
                            countHole -= list.get(list.size() - 1).getSpanCount();
                        } else if (countHole < 4) {
                            for (SpanLayout l : layouts) {
                                if (countHole == l.getSpanCount() && l.getMode() == 0) {
                                    list.add(l);
                                    countHole -= list.get(list.size() - 1).getSpanCount();
                                    break;
                                }
                            }
                        } else {
                            list.add(SpanLayout.POPULAR_4);
                            countHole -= list.get(list.size() - 1).getSpanCount();
                        }

                        // The rest of the row is then filled with one cell of exactly the
                        // remaining width. That cell is mode 0 if at least 3 spans remain and the
                        // next article is highlighted too, and mode 2 otherwise. A match takes the
                        // next article with it (i += 1); with no match the gap stays open for the
                        // next iteration.
                        if (countHole >= 3 && highlights.contains(i + 1)) {
                            for (SpanLayout l : layouts) {
                                if (countHole == l.getSpanCount() && l.getMode() == 0) {
                                    list.add(l);
                                    countHole -= list.get(list.size() - 1).getSpanCount();
                                    i += 1;
                                    break;
                                }
                            }
                        } else {
                            for (SpanLayout l : layouts) {
                                if (countHole == l.getSpanCount() && l.getMode() == 2) {
                                    list.add(l);
                                    countHole -= list.get(list.size() - 1).getSpanCount();
                                    i += 1;
                                    break;
                                }
                            }
                        }
                    } else  if (layoutType == 3) {

                        list.add(SpanLayout.POPULAR_3);
                        countHole = layoutType;
                    } else if (layoutType == 6) {

                        list.add(SpanLayout.POPULAR_6);
                        countHole = layoutType;
                    } else {
                        list.add(SpanLayout.POPULAR);
                        countHole = layoutType;
                    }

                    // a highlighted article restarts the layout pattern
                    index = 0;
                } else {

                    // Plain articles normally take the next cell of the repeating pattern,
                    // wrapping at its end; index counts positions in layouts, not articles.
                    SpanLayout nextLayout = layouts.get(index);
                    boolean found = false;

                    // When the next article is highlighted, the current one is fitted so the
                    // popular cell can follow. At a row start, the 8-span pattern places a
                    // VERTICAL_2 and leaves the rest of the row open; the other patterns look for
                    // a mode-1 cell spanning the whole row.
                    if (highlights.contains(i + 1)) {

                        if (countHole == layoutType) {
                            if (layoutType == 8) {
                                list.add(SpanLayout.VERTICAL_2);
                                countHole -= list.get(list.size() - 1).getSpanCount();
                            } else {
                                for (SpanLayout l : layouts) {
                                    if (l.getMode() == 1 && countHole == l.getSpanCount()) {
                                        list.add(l);
                                        countHole -= list.get(list.size() - 1).getSpanCount();
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Mid-row the list cannot be empty, because countHole only drops after
                            // a cell is added. The last cell's mode is reused to find a cell that
                            // exactly fills the free spans; in the 8-span pattern, mode 0 counts
                            // as 2.
                            int previousWallLayoutMod = list.get(list.size() - 1).getMode();

                            if (previousWallLayoutMod == 0 && layoutType == 8) {
                                previousWallLayoutMod = 2;
                            }

                            for (SpanLayout l : layouts) {
                                if (l.getMode() == previousWallLayoutMod && countHole == l.getSpanCount()) {
                                    found = true;
                                    list.add(l);
                                    countHole -= list.get(list.size() - 1).getSpanCount();
                                    break;
                                }
                            }

                            // If nothing fits and more than 4 spans are free, a VERTICAL_2 is
                            // inserted and a second exact fill is tried, which takes the next
                            // article with it. With 4 or fewer free spans and no match, no cell is
                            // added for this article.
                            if (!found && countHole > 4) {
                                list.add(SpanLayout.VERTICAL_2);
                                countHole -= list.get(list.size() - 1).getSpanCount();

                                for (SpanLayout l : layouts) {
                                    if (l.getMode() == previousWallLayoutMod && countHole == l.getSpanCount()) {
                                        list.add(l);
                                        countHole -= list.get(list.size() - 1).getSpanCount();
                                        i += 1;
                                        break;
                                    }
                                }
                            }
                        }

                        // Restarting the pattern here means the cells after the popular one begin
                        // again from the first entry of layouts.
                        index = 0;
                    } else {
                        list.add(nextLayout);
                        countHole -= list.get(list.size() - 1).getSpanCount();
                        index += 1;
                        if (index >= layouts.size()) {
                            index = 0;
                        }
                    }
                }

                // A cell wider than the free spans drives countHole below zero, and either way the
                // next row starts full. For example, in a 6-span row, cells of spans 4 and 2 bring
                // it to 0 and then back to 6.
                if (countHole <= 0) {
                    countHole = layoutType;
                }

            }
        }

        // In list mode, cells holds only the single LIST entry and fullWidthPositions stays empty,
        // whatever totalCount is.
        Layout result = new Layout();
        result.fullWidthPositions = cellsPosition;
        result.cells = list;
        result.layoutType = layoutType;

        return result;
    }

    public SearchState loadArticles() {

        // newestFirst is decided in priority order: a set sourceId, then a positive categoryId,
        // then an active filterId, then the all_newest_first preference. A missing source or
        // category row falls back to true.
        boolean newestFirst;

        final ArrayList<Integer> highlights = new ArrayList<>();
        final boolean isUnread;

        List<Long> categoryIds = new ArrayList<>();
        List<Long> sourceIds = new ArrayList<>();

        if (!TextUtils.isEmpty(sourceId)) {
            final SourceSelection source = new SourceSelection();
            source.whereId(Long.parseLong(sourceId));
            final SourceCursor c = new SourceCursor(getContext().getContentResolver().query(SourceColumns.getContentUri(),
                    new String[] {
                            "source__newest_first",
                    },
                    source.getSelection(), source.getSelectionArgs(), ""));
            if (c.getCount() > 0) {
                c.moveToFirst();
                newestFirst = c.isNewestFirst();
            } else {
                newestFirst = true;
            }
            c.close();
        } else if (!TextUtils.isEmpty(categoryId) && Long.valueOf(categoryId) > 0) {
            final CategorySelection category = new CategorySelection();
            category.whereId(Long.parseLong(categoryId));
            final CategoryCursor c = new CategoryCursor(getContext().getContentResolver().query(CategoryColumns.getContentUri(),
                    new String[] {
                            "category__newest_first",
                    },
                    category.getSelection(), category.getSelectionArgs(), ""));
            if (c.getCount() > 0) {
                c.moveToFirst();
                newestFirst = c.isNewestFirst();
            } else {
                newestFirst = true;
            }
            c.close();
        } else if (filterId > -1) {
            final CategorySelection category = new CategorySelection();
            category.whereNotification(true);
            final CategoryCursor c = new CategoryCursor(getContext().getContentResolver().query(CategoryColumns.getContentUri(),
                    new String[] {
                            "_id",
                    },
                    category.getSelection(), category.getSelectionArgs(), ""));
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    categoryIds.add(c.getId());
                }
            }
            c.close();

            final SourceSelection source = new SourceSelection();
            source.whereNotification(true);
            final SourceCursor cc = new SourceCursor(getContext().getContentResolver().query(SourceColumns.getContentUri(),
                    new String[]{
                            "_id",
                    },
                    source.getSelection(), source.getSelectionArgs(), ""));
            if (cc.getCount() > 0) {
                while (cc.moveToNext()) {
                    sourceIds.add(cc.getId());
                }
            }
            cc.close();
            newestFirst = true;
        } else {
            newestFirst = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("all_newest_first", true);
        }

        // orderSuffix is only used by the starred and default queries; the filter and showAll
        // queries take no order argument here.
        String orderSuffix = newestFirst ? " DESC" : " ASC";

        // Each branch sets articleCursor to the preview-projection query and fills highlights with
        // row positions. The first three branches run the same query with listProjection only to
        // read notes, and they mark every note above 900.
        if (filterId > -1) {
            final ArticleCursor highCursor = new ArticleQueryBuilder().queryByCategoriesAndSources(getContext(), ArticleColumns.listProjection, categoryIds, sourceIds, filterId);
            while (highCursor.moveToNext()) {
                if (highCursor.getNote().intValue() > 900) {
                    highlights.add(highCursor.getPosition());
                }
            }
            highCursor.close();
            articleCursor = new ArticleQueryBuilder().queryByCategoriesAndSources(getContext(), ArticleColumns.listPreviewProjection, categoryIds, sourceIds, filterId);
        } else if (showAll) {

            // showAll orders articles by the history timestamps that HistoryStore keeps for the
            // current extension.
            final ArticleCursor highCursor = new ArticleQueryBuilder().queryOrdered(getContext(),
                                                                                    ArticleColumns.listProjection,
                                                                                    HistoryStore.getInstance(getContext())
                                                                                                .getTimestamps(PalabreApplication.getCurrentExtension()));
            while (highCursor.moveToNext()) {
                if (highCursor.getNote().intValue() > 900) {
                    highlights.add(highCursor.getPosition());
                }
            }
            highCursor.close();

            articleCursor = new ArticleQueryBuilder().queryOrdered(getContext(),
                                                                   ArticleColumns.listPreviewProjection,
                                                                   HistoryStore.getInstance(getContext())
                                                                               .getTimestamps(PalabreApplication.getCurrentExtension()));

        } else if (starredOnly) {
            ArticleCursor highCursor = new ArticleQueryBuilder().querySaved(getContext(), ArticleColumns.listProjection,
                    ArticleColumns.dateColumn + orderSuffix, null, null, true, categoryId, sourceId);

            while (highCursor.moveToNext()) {
                if (highCursor.getNote().intValue() > 900) {
                    highlights.add(highCursor.getPosition());
                }
            }
            highCursor.close();
            articleCursor = new ArticleQueryBuilder().querySaved(getContext(), ArticleColumns.listPreviewProjection,
                                                                    ArticleColumns.dateColumn + orderSuffix, null, null, true, categoryId, sourceId);
        } else {
            // The default branch uses a relative threshold instead. The read-mode preference (0
            // when unset) sets the last flag passed to all three queries, and the note sum and
            // article count arrive as one aggregate row.
            int mode = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(PrefKeys.READ_MODE_KEY, 0);
            isUnread = (mode == ArticleState.UNREAD.ordinal());
            articleCursor = new ArticleQueryBuilder().queryBySource(getContext(), ArticleColumns.listPreviewProjection,
                                ArticleColumns.dateColumn + orderSuffix, categoryId, sourceId, tagId, !isUnread);
            ArticleQueryBuilder noteQuery = new ArticleQueryBuilder();
            ArticleCursor counter = noteQuery.queryWithNotes(getContext(), new String[]{ "SUM(article.note) as total, COUNT(article._id) as count" }, "", categoryId, sourceId, tagId, !isUnread);

            final ArticleCursor filterCursor = noteQuery.querySearch(getContext(),
                    new String[]{ "article._id AS _id", "article.date AS article_date", "article.note AS article_note" },
                    ArticleColumns.dateColumn + orderSuffix, categoryId, sourceId, tagId, !isUnread);

            counter.moveToFirst();
            int sum = counter.getInt(0);

            int count = counter.getInt(1);
            counter.close();

            // articles scoring above 1.5 times the (integer) average note are highlighted
            float highlightThreshold = 0.0F;
            if (count != 0) {
                // sum / count is integer division before the float multiply. For example, sum 1000
                // and count 3 give 333 * 1.5 = 499.5, so notes of 500 and up are highlighted. With
                // count 0 the threshold stays 0.
                highlightThreshold = sum / count * 1.5F;
            }

            // filterCursor uses the same filters and date order as articleCursor, so i is taken as
            // a row position in the preview cursor.
            int i = 0;
            while (filterCursor.moveToNext()) {
                if (filterCursor.getNote().intValue() > highlightThreshold) {
                    highlights.add(i);
                }
                i++;
            }
            filterCursor.close();
        }

        // Both layouts are always built from the same highlights and count; the consumer receives
        // both alongside the open cursor.
        int totalCount = articleCursor.getCount();
        Layout layout = buildLayout(highlights, totalCount, false);
        Layout randomLayout = buildLayout(highlights, totalCount, true);

        SearchState state = new SearchState();

        AppLog.debug(TAG, "Magazine count: " + totalCount + " alternating count: " + layout.cells.size());
        // position and pageSize receive the two row widths. ids and pinnedIds receive the slot
        // positions, items and pinnedItems the two cell lists, and expanded the sort direction.
        state.counter = articleCursor;
        state.items = layout.cells;
        state.position = layout.layoutType;
        state.ids = layout.fullWidthPositions;
        state.pinnedItems = randomLayout.cells;
        state.pageSize = randomLayout.layoutType;
        state.pinnedIds = randomLayout.fullWidthPositions;
        state.expanded = newestFirst;

        return state;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    public void deliverArticles(final SearchState layout) {

        // A result arriving after reset, or a null one, is not delivered; its cursor is closed
        // instead, since no consumer will take it.
        if (!isReset() && layout != null) {
            // A NullPointerException thrown during delivery is caught and ignored, and the cursor
            // is then neither delivered nor closed here.
            try {
                super.deliverResult(layout);
            } catch (final NullPointerException e) {
            }
        } else {
            handleCanceledArticles(layout);
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    public void handleCanceledArticles(SearchState data) {
        // A null state, a null cursor and an already closed cursor are all tolerated, so this can
        // run more than once on the same result.
        if (data != null && data.counter != null && !data.counter.isClosed()) {
            data.counter.close();
        }
    }

    /**
     * All framework delivery is routed through deliverArticles, which closes the cursor when the
     * loader has been reset.
     */
    @Override
    public void deliverResult(final SearchState layout) {
        deliverArticles(layout);
    }

    @Override
    public SearchState loadInBackground() {
        return loadArticles();
    }

    @Override
    public void onCanceled(final SearchState data) {
        // A load that completes after cancelLoad ends here, and its cursor is closed because it
        // will never be delivered.
        handleCanceledArticles(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {

        if ( AppLog.isLoggingReady() ) {
            AppLog.info(TAG, "+++ onReset() called! +++ ");
        }
        onStopLoading();
    }

    /**
     * Handles a request to start the Loader
     */
    @Override
    protected void onStartLoading() {

        // Guards forceLoad so that only the first start runs a query; see loadStarted.
        if (!loadStarted) {
            forceLoad();
            loadStarted = true;
        }

    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
