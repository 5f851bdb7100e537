/*
 * Runs a screen for managing subscribed feed sources: it lists them by category, lets the user
 * reorder categories and sources, searches a feed directory, adds a feed by URL, shows
 * recommendations, and imports or exports OPML. A loader with id 3 builds a Catalog, and
 * onSourcesLoaded turns it into the list adapter. Each RefreshRegistrationEvent delivered here
 * restarts that loader, so writes made on this screen come back as a freshly loaded list. The mode
 * field selects which panel is on screen; setMode animates between panels and reads the previous
 * mode before it stores the new one. Search and feed-parsing work runs off the main thread and
 * posts back to it, and the views it touches are set to null in onDestroyView, so those callbacks
 * check for detachment.
 */
package com.bridatra.palabre.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.FlagEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.event.TagsEvent;
import com.bridatra.palabre.core.feed.Feed;
import com.bridatra.palabre.core.feed.FeedParser;
import com.bridatra.palabre.core.feed.Media;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.data.FeedDescription;
import com.bridatra.palabre.core.feedly.data.FeedlyFeed;
import com.bridatra.palabre.core.feedly.data.Results;
import com.bridatra.palabre.core.errors.FeedException;
import com.bridatra.palabre.core.sort.CategorySort;
import com.bridatra.palabre.core.palabreapi.RecommendationApi;
import com.bridatra.palabre.core.palabreapi.data.Category;
import com.bridatra.palabre.core.palabreapi.data.RecommendationResponse;
import com.bridatra.palabre.data.Catalog;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.loader.CategoryDetailedLoader;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.category.CategoryCursor;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryCursor;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.ui.adapter.CategoryReorderAdapter;
import com.bridatra.palabre.ui.adapter.FeedListAdapter;
import com.bridatra.palabre.ui.adapter.FeedSearchAdapter;
import com.bridatra.palabre.ui.adapter.RecommendationAdapter;
import com.bridatra.palabre.ui.adapter.SearchTopicAdapter;
import com.bridatra.palabre.ui.adapter.SourceSearchAdapter;
import com.bridatra.palabre.ui.animation.PaddingEvaluator;
import com.bridatra.palabre.ui.dialog.AddSourceDialog;
import com.bridatra.palabre.ui.dialog.SettingsDialog;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.OpmlImporter;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;
import com.bridatra.palabre.ui.activity.FeaturedExtensionsActivity;
import com.bridatra.palabre.ui.activity.ManageSourcesActivity;
import com.bridatra.palabre.ui.activity.WelcomeSetupActivity;
import com.bridatra.palabre.ui.views.HideableFloatingActionsButton;
import com.bridatra.palabre.ui.views.ListViewUtils;
import com.bridatra.palabre.ui.views.ScrollDirectionListener;
import com.bridatra.palabre.ui.views.SpacingDecoration;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Catalog before passing it on. The host activity must be a ManageSourcesActivity, because
 * setMode, collapseHeader and expandHeader cast getActivity() to it to show or hide the toolbar
 * and the sort item.
 */
public class ManageSourcesFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = "e";

    /**
     * Panel currently on screen. It defaults to INITIAL; newInstance may preset another value, and
     * onCreateView replays a preset non-INITIAL value through setMode so the first view opens on
     * that panel.
     */
    private Mode mode = Mode.INITIAL;
    private StickyListHeadersListView sourceList;


    private RecyclerView searchResultList;

    private DynamicListView categoryList;
    private RecyclerView recommendationGrid;
    private View recommendationCategoryContainer;
    private RecyclerView recommendationSources;
    /**
     * Tags from the last TagsEvent; the topics grid is rebuilt from a copy of this set each time
     * such an event arrives.
     */
    private Set<String> topics;
    /**
     * Feed URL most recently resolved by the RSS path of addFeedByLink. onSourcesLoaded compares
     * subscribed siteUrls against it to turn the add button into a check mark once that feed shows
     * up in a reload. It is cleared in onDestroyView.
     */
    private String selectedLink;

    private List<Category2> categories = new ArrayList<>();
    private HideableFloatingActionsButton floatingAction;

    private EditText searchView;
    private ImageButton searchButton;
    private ProgressBar searchProgress;
    private FeedSearchAdapter searchResultAdapter;
    private View searchContainer;
    private ImageButton backButton;
    private FrameLayout fakeToolbar;
    private GridView topicsGrid;
    private ImageButton clearButton;
    private View searchTopics;
    private SourceSearchAdapter featuredAdapter;
    private RecommendationAdapter recommendationAdapter;

    /**
     * INITIAL shows the subscribed-source list. SEARCH and LINK share the search box, one querying
     * the feed directory and one resolving a typed feed URL. RECOMMENDATIONS shows the
     * recommendation grid.
     */
    public enum Mode {
        INITIAL, SEARCH, LINK, RECOMMENDATIONS
    }

    /**
     * Kind of row that categoryAdapter currently holds. This decides how a drag in categoryList is
     * saved: category order goes to the content provider, source order goes to CategorySort.
     */
    public enum ItemType {
        CATEGORY,
        SOURCE
    }

    /**
     * Created on the first catalog load, and drag-and-drop is wired to it at the same time; later
     * loads reuse it.
     */
    private CategoryReorderAdapter categoryAdapter;
    /**
     * Subscribed sources from the last loaded catalog. They are handed to the search,
     * recommendation and featured adapters, and addFeedByLink scans them to see whether a resolved
     * feed is already subscribed.
     */
    private List<Source2> sources;

    /**
     * Settings shown on the "All" header row. onCreateView reads them from default preferences
     * under an RSS or a Feedly key, chosen by isRssActive. An autoMarkAsRead of 0 means the
     * feature is off.
     */
    private int autoMarkAsRead;
    private boolean autoReadability, notificationsEnabled, hideCover;
    private ImageView autoReadabilityIcon, notificationIcon, hideCoverIcon;
    private View headerView;

    private View bottomSearch;
    private View bottomOpml;
    private View bottomLink;
    /**
     * Null until the first load finishes; setFilter reads categories and their sorted sources from
     * it.
     */
    private Catalog sourcesData;
    /**
     * Kept from onCreateView because RecommendationAdapter is built later, inside a network
     * callback.
     */
    private LayoutInflater inflater;

    /**
     * Standalone mode changes back navigation, hides the recommendations button and floating
     * action, and shows the next and more buttons. Asking for RECOMMENDATIONS is the only way to
     * get it here. The mode is written straight to the field and applied when the view is created.
     */
    public static final ManageSourcesFragment newInstance(Mode mode) {
        ManageSourcesFragment f = new ManageSourcesFragment();
        f.mode = mode;
        if (mode == Mode.RECOMMENDATIONS) {
            f.isStandalone = true;
        }
        return f;
    }

    /**
     * Told after the user picks a category to sort. It must be set with setListener2 before such a
     * pick, because the sort callback calls it without a null check.
     */
    private SourceListener listener;
    /**
     * Last value given to setTopPadding. collapseHeader animates the padding from this value to 0,
     * and expandHeader animates it back.
     */
    private int topPadding;
    private View resultContainer;
    private ImageView feedImage;
    private TextView titleView;
    private TextView descriptionView;
    private ImageButton addButton;
    private View fragmentContainer;
    private View nextButton;
    private View moreButton;
    private View recommendationsButton;
    /**
     * wasRestored becomes true when onCreateView replays a preset mode; in RECOMMENDATIONS it
     * keeps the floating action visible instead of hidden.
     */
    private boolean isStandalone, wasRestored;
    /**
     * Language code sent to the recommendation API. onCreate sets it to the device language, and
     * it is replaced when the user picks another language in RecommendationAdapter.
     */
    private String locale;
    private View bottomSheet, bottomSheetContent;

    /**
     * Builds the main list from the loaded catalog. Subscribed sources are merged with one
     * placeholder entry for each category that has no subscribed source, sorted, and shown while
     * the scroll position is kept. The catalog also refreshes the installed-source lists of the
     * other adapters and the add-button state of the link result panel.
     */
    public void onSourcesLoaded(Loader<Catalog> loader, Catalog sources) {

        // Captured before the adapter is replaced so a reload does not jump back to the top; it
        // stays 0 on the first load, when no adapter exists yet.
        int firstVisiblePosition = 0;
        if (sourceList.getAdapter() != null) {
            firstVisiblePosition = sourceList.getWrappedList().getFirstVisiblePosition();
        }

        this.sources = sources.getSources();
        // The activity result is RESULT_CANCELED when at least one source is subscribed and
        // RESULT_FIRST_USER when there are none.
        getActivity().setResult(this.sources.size() > 0 ? Activity.RESULT_CANCELED : Activity.RESULT_FIRST_USER);

        List<Source2> combinedSources = new ArrayList<>();
        combinedSources.addAll(sources.getSources());
        // A source belongs to a category when its lastUpdated equals the category id. For example,
        // a category with id 7 and no source whose lastUpdated is 7 gets a placeholder entry
        // below.
        for (Category2 category : sources.getCategories()) {
            boolean isSubscribed = false;
            for (Source2 source : sources.getSources()) {
                if (source.lastUpdated == category.id) {
                    isSubscribed = true;
                    // When the feed shown in the link result panel is now among the subscribed
                    // sources, the add button becomes a check mark with no click handler. This is
                    // how a feed added through AddSourceDialog shows as subscribed after the
                    // reload.
                    if (!TextUtils.isEmpty(selectedLink) && source.siteUrl.equals(selectedLink)) {
                        addButton.setOnClickListener(null);
                        addButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.round_teal_comp));
                        addButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_check));
                    }
                }
            }
            if (!isSubscribed) {
                // The placeholder reuses Source2 fields: lastUpdated holds the category id, icon
                // the category name, feedUrl the slug, and sortOrder the category position. This
                // lets a category with no subscribed source still contribute an entry to the
                // combined list.
                Source2 emptySource = new Source2();
                emptySource.lastUpdated = category.id;
                emptySource.icon = category.name;
                emptySource.feedUrl = category.slug;
                emptySource.sortOrder = category.position;
                combinedSources.add(emptySource);
            }
        }

        // First pass orders by sortOrder ascending, so entries with 3 and 1 end up as 1 then 3.
        // Collections.sort is stable, so the CategorySort pass that follows keeps this order among
        // entries it ranks as equal.
        Collections.sort(combinedSources, new Comparator<Source2>() {
            @Override
            public int compare(Source2 lhs, Source2 rhs) {
                return lhs.sortOrder - rhs.sortOrder;
            }
        });

        Collections.sort(combinedSources, CategorySort.sortComparator(getActivity()));

        // Each category's own source list is sorted with the same comparator; setFilter later
        // hands these lists to categoryAdapter when a category's sources are reordered.
        for (Category2 category : sources.getCategories()) {
            Collections.sort(category.sources, CategorySort.sortComparator(getActivity()));
        }

        // The next button, visible only in standalone mode, is enabled only while at least one
        // source is subscribed.
        if (sources.getSources().size() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        // The sort callback switches categoryList to the sources of the chosen category id, swaps
        // it in for the source list, and tells the listener to update its header.
        FeedListAdapter adapter = new FeedListAdapter(getActivity(), combinedSources, R.layout.manage_source_header,
                R.layout.manage_sources_item, getFragmentManager(), new FeedListAdapter.OnSortListener() {
            @Override
            public void onSort(long id) {
                setFilter(ItemType.SOURCE, id);
                toggleCategoryList();
                listener.onSelectionChanged(true);
            }
        });

        sourceList.setAdapter(adapter);

        sourceList.setSelection(firstVisiblePosition);

        // Adapter and drag handling are set up once; the drag starts only from the view with id
        // grip inside each row.
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryReorderAdapter(getActivity(), ItemType.CATEGORY);
            categoryList.setAdapter(categoryAdapter);
            categoryList.enableDragAndDrop();
            categoryList.setDraggableManager(new com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager(R.id.grip));
            categoryList.setOnItemMovedListener(new com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener() {
                @Override
                public void onItemMoved(int originalPosition, int newPosition) {
                    if (categoryAdapter.getListener() == ItemType.CATEGORY) {
                        // Category order: each category row gets its adapter position as
                        // order_index, so three categories after a drag get 0, 1 and 2. A sticky
                        // RefreshRegistrationEvent is posted for each row, and its delivery makes
                        // this fragment restart the loader.
                        for (int i = 0; i < categoryAdapter.getCount(); i++) {
                            CategorySelection where = new CategorySelection();
                            where.whereId(new long[]{((Category2) categoryAdapter.getItem(i)).id});
                            CategoryContentValues values = new CategoryContentValues();
                            values.setOrderIndex(i);
                            values.update(getActivity().getContentResolver(), where);
                            RefreshRegistrationEvent event = new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER);
                            event.setEnabled(true);
                            EventBus.getDefault().postSticky(event);
                        }
                    } else {
                        // Source order: each row's title is parsed as a Long id, and the list is
                        // saved under the selected category id. Titles must therefore hold numeric
                        // text; Long.valueOf throws NumberFormatException otherwise.
                        List<Long> sortList = new ArrayList<Long>();
                        for (int i = 0; i < categoryAdapter.getCount(); i++) {
                            sortList.add(Long.valueOf(((Source2) categoryAdapter.getItem(i)).title));
                        }
                        CategorySort.getInstance(getActivity()).setSortOrder(categoryAdapter.getSelectedId(), sortList);
                    }
                }
            });
        }

        // Passes the new subscription list to each adapter that exists, so their installed markers
        // match the reload.
        if (recommendationAdapter != null) {
            recommendationAdapter.setItems(this.sources);
        }

        if (searchResultAdapter != null) {
            searchResultAdapter.setInstalledSources(this.sources);
        }

        if (featuredAdapter != null) {
            featuredAdapter.setItems(this.sources);
        }

        // to resolve currently selected category
        sourcesData = sources;
    }

    public void setListener2(SourceListener listener) {
        this.listener = listener;
    }

    /**
     * Relies on onSourcesLoaded having run, since both categoryAdapter and sourcesData are used
     * without null checks. With SOURCE and an id that matches no category, the adapter keeps the
     * items it already had, although its type and selected id still change.
     */
    public void setFilter(ItemType type, long id) {
        categoryAdapter.setListener(type);
        categoryAdapter.setSelectedId(id);
        if (type == ItemType.CATEGORY) {
            categoryAdapter.replaceItems(sourcesData.getCategories());
        } else {
            for (Category2 category : sourcesData.getCategories()) {
                if (category.id == id) {
                    categoryAdapter.replaceItems(category.sources);
                }
            }
        }
    }

    /**
     * Applies only on change, and keeps the value so collapseHeader and expandHeader can animate
     * to and from it.
     */
    public void setTopPadding(int padding) {
        if (padding != topPadding) {
            fragmentContainer.setPadding(0, padding, 0, 0);
            topPadding = padding;
        }
    }

    /**
     * Writes an OPML 1.0 document: a head with a title and url, then a body with one outline for
     * each category in order_index order, each holding one nested rss outline per source. A
     * content Uri is written through a file descriptor from the resolver; any other scheme is
     * written to the Uri's path as a plain file.
     */
    private void writeOpml(Uri uri) {
        XmlSerializer serializer = Xml.newSerializer();
        File file = new File(uri.getPath());
        FileOutputStream os = null;
        ParcelFileDescriptor pFd = null;
        try {
            // Only the content scheme goes through the resolver, opened in write mode; the
            // pre-KitKat export path passes a file Uri, which takes the plain-file branch.
            if (uri.getScheme().equals("content")) {
                pFd = getActivity().getContentResolver().openFileDescriptor(uri, "w");
                os = new FileOutputStream(pFd.getFileDescriptor());
            } else {
                os = new FileOutputStream(file);
            }
            serializer.setOutput(os, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument(null, null);
            serializer.startTag(null, "opml");
            serializer.attribute(null, "version", "1.0");
            serializer.startTag(null, "head");
            serializer.startTag(null, "title");
            serializer.text("Export from Palabre");
            serializer.endTag(null, "title");
            serializer.startTag(null, "url");
            serializer.text("https://play.google.com/store/apps/details?id=com.bridatra.palabre");
            serializer.endTag(null, "url");
            serializer.endTag(null, "head");
            serializer.startTag(null, "body");
            // Categories are read in order_index order, so the exported order matches the order
            // saved by dragging in categoryList.
            CategorySelection categorySelection = new CategorySelection();
            CategoryCursor query = categorySelection.query(getActivity().getContentResolver(), new String[]{"_id", "category__title"},
                    "order_index ASC");
            while (query.moveToNext()) {
                serializer.startTag(null, "outline");
                serializer.attribute(null, "text", query.getTitle());
                serializer.attribute(null, "title", query.getTitle());
                // For each category, its source rows are queried by that category id and written
                // as nested outlines.
                SourceCategorySelection where = new SourceCategorySelection();
                where.whereCategoryId(new long[]{query.getId()});
                SourceCategoryCursor selection = where.query(getActivity().getContentResolver());
                while (selection.moveToNext()) {
                    serializer.startTag(null, "outline");
                    serializer.attribute(null, "type", "rss");
                    // The text and title attributes are written only when the source title is not
                    // empty, so an untitled source exports with xmlUrl and htmlUrl alone.
                    if (!TextUtils.isEmpty(selection.getSourceTitle())) {
                        serializer.attribute(null, "text", selection.getSourceTitle());
                        serializer.attribute(null, "title", selection.getSourceTitle());
                    }
                    if (PalabreApplication.isFeedlyActive()) {
                        if (!TextUtils.isEmpty(selection.getSourceFeedlyId()) && selection.getSourceFeedlyId().length() > 4) {
                            serializer.attribute(null, "xmlUrl", selection.getSourceFeedlyId().substring(5)); // remove 'feed/'
                        }
                    } else {
                        serializer.attribute(null, "xmlUrl", selection.getDataUrl());
                    }
                    if (!TextUtils.isEmpty(selection.getUrl())) {
                        serializer.attribute(null, "htmlUrl", selection.getUrl());
                    }
                    serializer.endTag(null, "outline");
                }
                // Each source cursor is closed before the next category is read, so only one is
                // open at a time.
                selection.close();
                serializer.endTag(null, "outline");
            }
            query.close();
            serializer.endTag(null, "body");
            serializer.endTag(null, "opml");
            serializer.endDocument();
            serializer.flush();
            // On success the stream is closed here; the finally block closes it again through
            // closeQuietly, which skips null and ignores a failing close.
            os.close();

            // The media scan broadcast is sent for the file at the Uri's path, after the
            // document is complete.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            getActivity().sendBroadcast(intent);

            // A content Uri gets the plain "exported" message; a file Uri, which only the
            // pre-KitKat Downloads path produces, gets the message for the download location.
            if (uri.getScheme().equals("content")) {
                Snackbar.make(searchContainer, R.string.opml_exported, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(searchContainer, R.string.opml_exported_download, Snackbar.LENGTH_LONG).show();
            }

        } catch (IOException e) {
            Snackbar.make(searchContainer, R.string.opml_exported_error, Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            closeQuietly(os);
            closeQuietly(pFd);
        }
    }

    /**
     * Lets cleanup run for both the stream and the descriptor even when the first close fails,
     * without a cleanup error replacing the write's outcome.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Closes the bottom sheet, then opens the system picker for any MIME type. The chosen file
     * comes back under request code 1, and onActivityResult passes its Uri to OpmlImporter. When
     * no app can handle the intent, startActivityForResult throws, and the catch shows a toast
     * instead.
     */
    private void pickFile() {
        try {
            toggleBottomSheet();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.file_picker_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * GONE marks the sheet as closed. Opening fades the backdrop in from 0 and slides the content
     * to 0. Closing slides the content down 200dp and sets the backdrop GONE only when its
     * fade-out ends.
     */
    private void toggleBottomSheet() {
        if (bottomSheet.getVisibility() == View.GONE) {
            bottomSheet.setVisibility(View.VISIBLE);
            bottomSheet.setAlpha(0);
            // The listener is cleared because a ViewPropertyAnimator keeps its listener for later
            // animations; without this, the close listener would set the sheet GONE at the end of
            // this fade-in.
            bottomSheet.animate().alpha(1).setListener(null);
            bottomSheetContent.animate().translationY(0);
        } else {
            bottomSheetContent.animate().translationY(ViewUtils.dpToPx(getActivity(), 200));
            bottomSheet.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    bottomSheet.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    /**
     * Does nothing for an empty query. Otherwise the search button is swapped for a progress bar,
     * and the directory search runs on a new thread. The results or an error are then handed back
     * to the UI thread, which restores the button.
     */
    private void searchSource() {
        final String query = searchView.getText().toString();
        if (!TextUtils.isEmpty(query)) {
            searchButton.setVisibility(View.GONE);
            searchProgress.setVisibility(View.VISIBLE);
            ViewUtils.hideKeyboard(searchView);

            // Feedly-backed results keep the full feed id in logoUrl and include the subscriber
            // count; the visual URL is stored in the language field.
            if (PalabreApplication.isFeedlyDefault()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final FeedlyFeed feeds = FeedlyClient.searchFeeds(getActivity(), query);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Source2> results = new ArrayList<Source2>();
                                    for (Results feed : feeds.getResults()) {
                                        Source2 source = new Source2();
                                        source.description = feed.getWebsite();
                                        source.name = feed.getTitle();
                                        source.logoUrl = feed.getFeedId();
                                        source.language = feed.getVisualUrl();
                                        source.subscribers = feed.getSubscribers();
                                        source.summary = feed.getDescription();
                                        results.add(source);
                                    }

                                    searchResultAdapter = new FeedSearchAdapter(getActivity(), results, getFragmentManager(), sources);
                                    searchResultList.setAdapter(searchResultAdapter);
                                    searchButton.setVisibility(View.VISIBLE);
                                    searchProgress.setVisibility(View.GONE);
                                    searchTopics.setVisibility(View.GONE);
                                    searchResultList.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (FeedException e) {
                            showSearchError();
                        } catch (Exception e) {
                            // Errors other than FeedException are logged and reported.
                            if (AppLog.isLoggingReady()) {
                                AppLog.errorWithThrowable(TAG, e.getMessage(), e);
                            }
                            showSearchError();
                        }
                    }
                }).start();
            } else if (PalabreApplication.isRssDefault() || isStandalone) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final FeedlyFeed feeds = FeedlyClient.searchFeeds(getActivity(), query);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Source2> results = new ArrayList<Source2>();
                                    for (Results feed : feeds.getResults()) {
                                        // filter non rss results
                                        if (!TextUtils.isEmpty(feed.getFeedId()) && feed.getFeedId().length() > 4) {
                                            Source2 source = new Source2();
                                            source.description = feed.getWebsite();
                                            source.name = feed.getTitle();
                                            source.siteUrl = feed.getFeedId().substring(5); // remove 'feed/'
                                            source.language = feed.getVisualUrl();
                                            source.summary = feed.getDescription();
                                            results.add(source);
                                        }
                                    }

                                    searchResultAdapter = new FeedSearchAdapter(getActivity(), results, getFragmentManager(), sources);
                                    searchResultList.setAdapter(searchResultAdapter);
                                    searchButton.setVisibility(View.VISIBLE);
                                    searchProgress.setVisibility(View.GONE);
                                    searchTopics.setVisibility(View.GONE);
                                    searchResultList.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (FeedException e) {
                            showSearchError();
                        } catch (Exception e) {
                            if (AppLog.isLoggingReady()) {
                                AppLog.errorWithThrowable(TAG, e.getMessage(), e);
                            }
                            showSearchError();
                        }
                    }
                }).start();
            } else {
                // Reached when neither backend is the default and the fragment is not standalone;
                // it is thrown on the calling thread before any search thread starts.
                throw new IllegalStateException("Managing source should be done in Extension settings activity");
            }
        }
    }

    /**
     * Can be called from the search thread. It does nothing when the fragment has detached, and it
     * skips the view work when the view was destroyed, because onDestroyView sets searchButton to
     * null.
     */
    private void showSearchError() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (searchButton != null) {
                        searchButton.setVisibility(View.VISIBLE);
                        searchProgress.setVisibility(View.GONE);
                        showMessage(R.string.verify_connection);
                    }
                }
            });
        }
    }

    private void addFeedByLink() {
        String feedUrl = searchView.getText().toString();
        if (!TextUtils.isEmpty(feedUrl) && !feedUrl.startsWith("http://") && !feedUrl.startsWith("https://")) {
            feedUrl = "http://" + feedUrl;
        }

        if (!TextUtils.isEmpty(feedUrl)) {
            searchButton.setVisibility(View.GONE);
            searchProgress.setVisibility(View.VISIBLE);
            ViewUtils.hideKeyboard(searchView);

            // On the Feedly path, FeedlyClient describes the URL and a success becomes a one-item
            // result list. An unsuccessful response, a failed call, and a FeedException thrown
            // while starting the request all restore the button, clear the list, and show the link
            // error.
            if (PalabreApplication.isFeedlyDefault()) {
                try {
                    FeedlyClient.fetchFeedAsync(getActivity(), feedUrl, new retrofit2.Callback<FeedDescription>() {
                        @Override
                        public void onResponse(retrofit2.Call<FeedDescription> call, retrofit2.Response<FeedDescription> response) {
                            if (response.isSuccessful()) {
                                FeedDescription description = response.body();
                                List<Source2> results = new ArrayList<Source2>();
                                Source2 source = new Source2();
                                source.description = description.getWebsite();
                                source.name = description.getTitle();
                                source.logoUrl = description.getFeedId();
                                source.language = description.getVisualUrl();
                                source.subscribers = description.getSubscribers();
                                source.summary = description.getDescription();
                                results.add(source);

                                searchResultAdapter = new FeedSearchAdapter(getActivity(), results, getFragmentManager(), sources);
                                searchResultList.setAdapter(searchResultAdapter);
                                searchButton.setVisibility(View.VISIBLE);
                                searchProgress.setVisibility(View.GONE);
                                searchTopics.setVisibility(View.GONE);
                                searchResultList.setVisibility(View.VISIBLE);
                            } else {
                                searchButton.setVisibility(View.VISIBLE);
                                searchProgress.setVisibility(View.GONE);
                                searchTopics.setVisibility(View.GONE);
                                searchResultList.setVisibility(View.VISIBLE);
                                searchResultList.setAdapter(null); // clear results
                                showMessage(R.string.error_rss_link);
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<FeedDescription> call, Throwable t) {
                            searchButton.setVisibility(View.VISIBLE);
                            searchProgress.setVisibility(View.GONE);
                            searchTopics.setVisibility(View.GONE);
                            searchResultList.setVisibility(View.VISIBLE);
                            searchResultList.setAdapter(null); // clear results
                            showMessage(R.string.error_rss_link);
                        }
                    });
                } catch (FeedException e) {
                    searchButton.setVisibility(View.VISIBLE);
                    searchProgress.setVisibility(View.GONE);
                    searchTopics.setVisibility(View.GONE);
                    searchResultList.setVisibility(View.VISIBLE);
                    searchResultList.setAdapter(null); // clear results
                    showMessage(R.string.error_rss_link);
                }
            } else if (PalabreApplication.isRssDefault() || isStandalone) {
                // On the RSS path the feed is parsed directly. Both callbacks post their work to a
                // handler on the main looper, because they update views.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                final String finalFeedUrl = feedUrl;
                FeedParser.fetchFeed(feedUrl, false, new FeedParser.FeedCallback() {
                    @Override
                    public void onSuccess(final Feed result) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String siteUrl = null;
                                if (result.source == null) {
                                    Uri feed = Uri.parse(finalFeedUrl);
                                    siteUrl = feed.getScheme() + "://" + feed.getHost();
                                } else {
                                    siteUrl = result.source.url;
                                }
                                // Remembered so that onSourcesLoaded can mark this feed as
                                // subscribed once a reload includes it.
                                selectedLink = finalFeedUrl;
                                searchButton.setVisibility(View.VISIBLE);
                                searchProgress.setVisibility(View.GONE);

                                resultContainer.setAlpha(0);
                                resultContainer.setVisibility(View.VISIBLE);
                                resultContainer.animate().alpha(1);
                                titleView.setText(result.title);
                                descriptionView.setText(result.description);
                                boolean isSubscribed = false;
                                for (Source2 source : sources) {
                                    if (source.siteUrl.equals(finalFeedUrl)) {
                                        isSubscribed = true;
                                        break;
                                    }
                                }

                                if (isSubscribed) {
                                    addButton.setOnClickListener(null);
                                    addButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.round_teal_comp));
                                    addButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_check));
                                } else {
                                    addButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_add));
                                    addButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.s_round_teal));

                                    // The click builds a Source2 whose siteUrl is the feed URL,
                                    // description the site URL, name the title and language the
                                    // image URL. result.image is read at click time, so an image
                                    // resolved after the panel appeared is still included.
                                    final String finalSiteUrl = siteUrl;
                                    addButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Source2 feed = new Source2();
                                            feed.siteUrl = finalFeedUrl;
                                            feed.description = finalSiteUrl;
                                            feed.name = result.title;
                                            if (result.image != null) {
                                                feed.language = result.image.url;
                                            }
                                            AddSourceDialog dialog = AddSourceDialog.newInstance();
                                            dialog.setSource(feed);
                                            dialog.show(getActivity().getSupportFragmentManager(), AddSourceDialog.class.getSimpleName());
                                        }
                                    });
                                }

                                // Uses the feed's image when it has a non-empty URL. Otherwise it
                                // shows the placeholder and asks FeedUtils to find an image from
                                // the feed and site URLs. A found URL is loaded and stored on
                                // result.image for the add click; an error leaves the placeholder.
                                feedImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                if (result.image != null && !TextUtils.isEmpty(result.image.url)) {
                                    com.bumptech.glide.Glide.with(getActivity()).load(result.image.url).asBitmap().placeholder(R.drawable.placeholder).into(feedImage);
                                } else {
                                    feedImage.setImageResource(R.drawable.placeholder);
                                    FeedUtils.resolveSourceImage(finalFeedUrl, siteUrl, new FeedUtils.UrlCallback() {
                                        @Override
                                        public void onUrl(final String url) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    com.bumptech.glide.Glide.with(getActivity()).load(url).asBitmap().placeholder(R.drawable.placeholder).into(feedImage);
                                                    result.image = new Media.Builder().setUrl(url).build();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AppLog.isLoggingReady()) {
                                    AppLog.errorWithThrowable(TAG, e.getMessage(), e);
                                }
                                showMessage(R.string.error_rss_link);
                                searchButton.setVisibility(View.VISIBLE);
                                searchProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            } else {
                throw new IllegalStateException("Managing source should be done in Extension settings activity");

            }
        }
    }

    /**
     * Both branches end in writeOpml. On KitKat and later the user picks the destination, and the
     * Uri returns through onActivityResult under request code 203.
     */
    private void requestExport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Android 4.4 +
            Intent intent2 = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    // Create a file with the requested MIME type.
                    .setType("text/xml")
                    .putExtra(Intent.EXTRA_TITLE, "palabre.opml");
            startActivityForResult(intent2, 203);
        } else {
            // Android 4.3 -
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            Uri uri = Uri.fromFile(new File(folder.getPath() + "/palabre.opml"));
            writeOpml(uri);
        }
    }

    /**
     * Only SEARCH and LINK act; in INITIAL or RECOMMENDATIONS a press of the search button or the
     * keyboard action does nothing.
     */
    public void submitSearch() {
        switch (mode) {
            case SEARCH:
                searchSource();
                break;
            case LINK:
                addFeedByLink();
                break;
        }
    }

    /**
     * Anchored to the search result list, and skipped when the fragment is detached, since network
     * callbacks can call it late.
     */
    public void showMessage(int message) {
        if (getActivity() != null) {
            Snackbar.make(searchResultList, getActivity().getString(message), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives updateHeader as true from the category sort callback in onSourcesLoaded.
     */
    public interface SourceListener {
        void onSelectionChanged(boolean updateHeader);
    }

    /**
     * Inside the switch, mode still holds the previous value, because it is assigned only at the
     * end. INITIAL expands the header unless it is leaving RECOMMENDATIONS, and RECOMMENDATIONS
     * animates in only when it is entered from another mode; when it is set again, as onCreateView
     * does on restore, it snaps into place.
     */
    public void setMode(Mode newMode) {
        // In standalone mode, INITIAL finishes the activity, but the INITIAL case below still runs
        // and mode is still updated.
        if (isStandalone && newMode == Mode.INITIAL) {
            getActivity().finish();
        }
        switch (newMode) {
            case SEARCH:
                // The search IME action is what onEditorAction matches to submit the query.
                searchView.setHint(getString(R.string.search_source_hint));
                searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                searchButton.setImageResource(R.drawable.ic_action_search);

                if (recommendationGrid.getVisibility() == View.VISIBLE) {
                    recommendationGrid.animate().translationY(ViewUtils.dpToPx(getActivity(), 200)).setStartDelay(0).alpha(0).setListener(null);
                }

                floatingAction.setHidden(true);
                searchContainer.setVisibility(View.VISIBLE);
                searchTopics.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
                recommendationSources.setVisibility(View.GONE);
                recommendationGrid.setVisibility(View.GONE);

                // Topics start transparent. The search box slides in after a 300ms delay, and when
                // it arrives it takes focus, opens the keyboard, and fades the topics in.
                searchTopics.setAlpha(0);
                searchContainer.animate().translationY(0).setStartDelay(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchView.requestFocus();
                        ViewUtils.toggleKeyboard(searchView);
                        searchTopics.animate().alpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // The source list is pushed down by the full screen height, and the header
                // collapses while the search panel is up.
                sourceList.animate().translationY(ViewUtils.getScreenHeight(getActivity()));
                collapseHeader();

                break;
            case LINK:
                // LINK uses the Go action and an add icon. Topics are set transparent and no
                // fade-in follows, so the topics grid stays invisible in this mode.
                searchView.setHint(getString(R.string.enter_a_rss_link));
                searchView.setImeOptions(EditorInfo.IME_ACTION_GO);
                searchButton.setImageResource(R.drawable.ic_add);

                if (recommendationGrid.getVisibility() == View.VISIBLE) {
                    recommendationGrid.animate().translationY(ViewUtils.dpToPx(getActivity(), 200)).setStartDelay(0).alpha(0).setListener(null);
                }

                floatingAction.setHidden(true);
                searchContainer.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
                recommendationSources.setVisibility(View.GONE);
                recommendationGrid.setVisibility(View.GONE);

                searchTopics.setAlpha(0);
                searchContainer.animate().translationY(0).setStartDelay(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (searchView != null) {
                            searchView.requestFocus();
                            ViewUtils.toggleKeyboard(searchView);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                sourceList.animate().translationY(ViewUtils.getScreenHeight(getActivity()));
                collapseHeader();
                break;
            // Resets the search panel: results and text are cleared, visible panels fade, and the
            // search box slides up 100dp. When that slide ends, the panels are hidden; the null
            // check covers a view destroyed before the animation finishes.
            case INITIAL:
                ((ManageSourcesActivity) getActivity()).showSortItem();
                getActivity().setTitle(getString(R.string.manage_sources));
                ViewUtils.hideKeyboard(searchView);
                floatingAction.setHidden(false);
                searchResultList.setAdapter(null);
                searchResultList.setVisibility(View.GONE);

                // clear searchbox
                searchView.setText("");
                if (searchTopics.getVisibility() == View.VISIBLE) {
                    searchTopics.animate().alpha(0);
                }

                if (resultContainer.getVisibility() == View.VISIBLE) {
                    resultContainer.animate().alpha(0);
                }

                if (recommendationGrid.getVisibility() == View.VISIBLE) {
                    recommendationGrid.animate().translationY(ViewUtils.dpToPx(getActivity(), 200)).setStartDelay(0).alpha(0).setListener(null);
                }

                searchContainer.animate().translationY(-ViewUtils.dpToPx(getActivity(), 100)).setStartDelay(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (searchContainer != null) {
                            searchContainer.setVisibility(View.GONE);
                            searchTopics.setVisibility(View.VISIBLE);
                            searchResultList.setVisibility(View.GONE);
                            resultContainer.setVisibility(View.GONE);
                            recommendationGrid.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                sourceList.animate().translationY(0);
                // Leaving RECOMMENDATIONS skips expanding the header, matching the collapsed state
                // used for the standalone recommendations screen.
                if (mode != Mode.RECOMMENDATIONS) {
                    expandHeader();
                }
                break;
            case RECOMMENDATIONS:
                getActivity().setTitle(getString(R.string.recommendations));
                if (isStandalone) {
                    collapseHeader();
                }

                ((ManageSourcesActivity) getActivity()).hideSortItem();

                // The search box is slid away only when it is showing and the previous mode was
                // not RECOMMENDATIONS.
                if (mode != Mode.RECOMMENDATIONS && searchContainer.getVisibility() == View.VISIBLE) {
                    searchContainer.animate().translationY(-ViewUtils.dpToPx(getActivity(), 100)).setStartDelay(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (searchContainer != null) {
                                searchContainer.setVisibility(View.GONE);
                                searchTopics.setVisibility(View.VISIBLE);
                                searchResultList.setVisibility(View.GONE);
                                resultContainer.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }

                // The floating action stays visible only when this mode was replayed from
                // onCreateView.
                floatingAction.setHidden(!wasRestored);
                recommendationGrid.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
                // From another mode the grid animates in after 300ms and the source list slides
                // off; when already in RECOMMENDATIONS both are placed at once, without animation.
                if (mode != Mode.RECOMMENDATIONS) {
                    recommendationGrid.animate().alpha(1).translationY(0).setStartDelay(300);
                    sourceList.animate().translationY(ViewUtils.getScreenHeight(getActivity()));
                } else {
                    recommendationGrid.setTranslationY(0);
                    recommendationGrid.setAlpha(1);
                    sourceList.setTranslationY(ViewUtils.getScreenHeight(getActivity()));
                }

                // Recommendations are fetched once per view. onDestroyView sets the adapter to
                // null, so a recreated view fetches them again.
                if (recommendationAdapter == null) {
                    loadRecommendations();
                }
                break;
        }
        mode = newMode;
    }

    /**
     * The provider authority depends on whether Feedly is the default backend; the id and args are
     * not used.
     */
    @Override
    public Loader<Catalog> onCreateLoader(int id, Bundle args) {
        return new CategoryDetailedLoader(getActivity(), PalabreApplication.isFeedlyDefault() ? "com.bridatra.palabre.provider.feedly" : "com.bridatra.palabre.provider.rss");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSourcesLoaded(loader, (Catalog) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Request code 1 is the OPML import picker and 203 the export destination. Any result other
     * than RESULT_OK, such as a cancel, does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    OpmlImporter.importOpml(getActivity(), data.getData());
                }
                break;
            case 203:
                if (resultCode == Activity.RESULT_OK) {
                    writeOpml(data.getData());
                }
                break;
        }
    }

    /**
     * Returns true when the press was handled here and false when the host should continue. An
     * open bottom sheet is closed first. Standalone mode falls back to RECOMMENDATIONS before
     * leaving. Otherwise any other mode returns to INITIAL.
     */
    public boolean onBackPressed() {
        if (bottomSheet.getVisibility() != View.GONE) {
            toggleBottomSheet();
            return true;
        } else {
            if (isStandalone) {
                if (mode != Mode.RECOMMENDATIONS) {
                    setMode(Mode.RECOMMENDATIONS);
                    return true;
                } else {
                    // Leaving standalone recommendations: the first registered extension becomes
                    // current, or none when the list is empty, and the active backend's component
                    // is added to the enabled set. The extensions screen then opens without its
                    // toolbar, and false lets the host's own back handling run too.
                    List<ExtensionRegistry.DataStoreItem> extensions = ExtensionRegistry.getInstance(getActivity()).getExtensions();
                    if (extensions.size() > 0) {
                        PalabreApplication.setCurrentExtension(extensions.get(0).componentName);
                    } else {
                        PalabreApplication.setCurrentExtension((ComponentName) null);
                    }
                    Set<ComponentName> enabled = ExtensionRegistry.getInstance(getActivity()).getEnabledComponents();
                    enabled.add(PalabreApplication.isFeedlyDefault() ? ExtensionComponents.FEEDLY : ExtensionComponents.RSS);
                    ExtensionRegistry.getInstance(getActivity()).setEnabledComponents(enabled);
                    Intent intent = new Intent(getActivity(), FeaturedExtensionsActivity.class);
                    intent.putExtra("hide_toolbar", true);
                    getActivity().startActivity(intent);
                    return false;
                }
            } else if (mode != Mode.INITIAL) {
                // Returns to INITIAL only when the source list's adapter exists and reports a
                // non-zero count; otherwise false hands the press to the host.
                if (sourceList.getAdapter() != null && sourceList.getAdapter().getCount() != 0) {
                    setMode(Mode.INITIAL);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fetches recommendations for the current locale and drops categories whose source list is
     * null or empty; a response with categories of 3, 0 and null sources keeps only the first. The
     * response is ignored when the fragment has detached or the call was unsuccessful. A language
     * pick stores the new locale and calls this method again, replacing the adapter.
     */
    public void loadRecommendations() {
        RecommendationApi.fetchRecommendations(locale, new retrofit2.Callback<RecommendationResponse>() {
            @Override
            public void onResponse(retrofit2.Call<RecommendationResponse> call, retrofit2.Response<RecommendationResponse> response) {
                if (getActivity() != null && response.isSuccessful()) {
                    RecommendationResponse result = response.body();

                    List<Category> toRemove = new ArrayList<>();
                    for (Category category : result.getCategories()) {
                        if (category.getSources() == null || category.getSources().size() == 0) {
                            toRemove.add(category);
                        }
                    }
                    result.getCategories().removeAll(toRemove);
                    recommendationAdapter = new RecommendationAdapter(getActivity(), result, sources, getFragmentManager(),
                            inflater, isStandalone, locale, new RecommendationAdapter.LanguageListener() {
                        @Override
                        public void onLanguageSelected(String lang) {
                            locale = lang;
                            loadRecommendations();
                        }
                    });
                    recommendationGrid.setAdapter(recommendationAdapter);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<RecommendationResponse> call, Throwable t) {
                showMessage(R.string.verify_connection);
            }
        });
    }

    /**
     * Hides the host toolbar and animates from topPadding to 0 through a PaddingEvaluator built on
     * fragmentContainer. If setTopPadding was never called, both ends are 0.
     */
    public void collapseHeader() {
        ((ManageSourcesActivity) getActivity()).hideToolbar();
        ValueAnimator animation = ValueAnimator.ofObject(new PaddingEvaluator(fragmentContainer), topPadding, 0);
        animation.start();
    }

    /**
     * Mirror of collapseHeader: shows the host toolbar and animates from 0 back to topPadding.
     */
    public void expandHeader() {
        ((ManageSourcesActivity) getActivity()).showToolbar();
        ValueAnimator animation = ValueAnimator.ofObject(new PaddingEvaluator(fragmentContainer), 0, topPadding);
        animation.start();
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Language code of the device locale, such as "en", used for the first recommendation
        // request.
        locale = getResources().getConfiguration().locale.getLanguage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_manage_sources, container, false);
        fragmentContainer = root.findViewById(R.id.fragment_container);
        searchContainer = root.findViewById(R.id.search_container);
        sourceList = (StickyListHeadersListView) root.findViewById(R.id.source_list);
        categoryList = (DynamicListView) root.findViewById(R.id.category_list);
        searchView = (EditText) root.findViewById(R.id.search_view);
        searchResultList = (RecyclerView) root.findViewById(R.id.search_result_list);
        searchProgress = (ProgressBar) root.findViewById(R.id.search_progress);
        searchButton = (ImageButton) root.findViewById(R.id.search_button);
        backButton = (ImageButton) root.findViewById(R.id.back_button);
        fakeToolbar = (FrameLayout) root.findViewById(R.id.fake_toolbar);
        topicsGrid = (GridView) root.findViewById(R.id.search_topics_grid);
        searchTopics = root.findViewById(R.id.search_topics);
        clearButton = (ImageButton) root.findViewById(R.id.edittext_clear);
        bottomLink = root.findViewById(R.id.bottom_link);
        bottomOpml = root.findViewById(R.id.bottom_opml);
        bottomSearch = root.findViewById(R.id.bottom_search);
        recommendationsButton = root.findViewById(R.id.bottom_recommendations);
        resultContainer = root.findViewById(R.id.result_container);
        feedImage = (ImageView) resultContainer.findViewById(R.id.feed_image);
        titleView = (TextView) resultContainer.findViewById(R.id.title);
        descriptionView = (TextView) resultContainer.findViewById(R.id.description);
        addButton = (ImageButton) resultContainer.findViewById(R.id.add_button);
        recommendationGrid = (RecyclerView) root.findViewById(R.id.recommendation_grid);
        recommendationCategoryContainer = root.findViewById(R.id.recommendation_category_container);
        recommendationSources = (RecyclerView) root.findViewById(R.id.recommendation_sources);
        bottomSheet = root.findViewById(R.id.bottom_sheet);
        bottomSheetContent = root.findViewById(R.id.bottom_sheet_content);
        floatingAction = (HideableFloatingActionsButton) root.findViewById(R.id.floating_action);
        // On Android O and later, the source list and its descendants are excluded from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sourceList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // A tap on the sheet backdrop closes it. The floating action opens it, since
        // toggleBottomSheet picks the direction from visibility.
        bottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBottomSheet();
            }
        });
        floatingAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBottomSheet();
            }
        });

        ThemeColors.tintFab(getActivity(), floatingAction);

        nextButton = root.findViewById(R.id.next_button);
        moreButton = root.findViewById(R.id.bottom_more_button);
        if (ThemeColors.isCustomColorsEnabled()) {
            ListViewUtils.setEdgeColor((View) sourceList.getWrappedList(), ThemeColors.getPrimaryColor(getActivity()));
            ListViewUtils.setEdgeColor((View) categoryList, ThemeColors.getPrimaryColor(getActivity()));
            ListViewUtils.setEdgeColor(searchResultList, ThemeColors.getPrimaryColor(getActivity()));
            ListViewUtils.setEdgeColor(recommendationSources, ThemeColors.getPrimaryColor(getActivity()));
            ListViewUtils.setEdgeColor(recommendationGrid, ThemeColors.getPrimaryColor(getActivity()));
            ListViewUtils.setEdgeColor(recommendationGrid, ThemeColors.getPrimaryColor(getActivity()));
            ListViewUtils.setEdgeColor((View) topicsGrid, ThemeColors.getPrimaryColor(getActivity()));
        }

        // Standalone setup replaces the recommendations button and floating action with next and
        // more buttons; more opens the same bottom sheet.
        if (isStandalone) {
            recommendationsButton.setVisibility(View.GONE);
            floatingAction.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // trigger a flag event and then close current activity
                    EventBus.getDefault().post(new FlagEvent(true));
                    // The active backend becomes the current extension, the default extension is
                    // cleared, and a refresh starts with a listener that ignores its result.
                    PalabreApplication.setCurrentExtension(PalabreApplication.isFeedlyDefault() ? ExtensionComponents.FEEDLY : ExtensionComponents.RSS);
                    PalabreApplication.setDefaultExtension((ComponentName) null);
                    RefreshManager.getInstance().startRefresh(getActivity(), new RefreshManager.RefreshListener() {
                        @Override
                        public void onRefreshFinished(boolean success) {

                        }
                    }, RefreshRegistrationEvent.RefreshType.OTHER);
                    // With one or no enabled components, the welcome setup opens in RSS setup
                    // mode; the activity finishes either way.
                    if (ExtensionRegistry.getInstance(getActivity()).getEnabledComponents().size() <= 1) {
                        Intent intent = new Intent(getActivity(), WelcomeSetupActivity.class);
                        intent.putExtra("setup_mode", ExtensionComponents.RSS.getClassName());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
                    }
                    getActivity().finish();
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBottomSheet();
                }
            });
            // Stays disabled until onSourcesLoaded sees at least one subscribed source.
            nextButton.setEnabled(false);
        }

        // The category list starts hidden at alpha 0; toggleCategoryList treats alpha 1 as shown.
        categoryList.setAlpha(0);
        categoryList.setVisibility(View.GONE);
        // With Feedly as default, OPML import is hidden. Both supported backends attach a scroll
        // listener for the floating action, and any other configuration throws, as the search
        // paths do.
        if (PalabreApplication.isFeedlyDefault()) {
            bottomOpml.setVisibility(View.GONE);
            sourceList.getWrappedList().setOnScrollListener(new ScrollDirectionListener(floatingAction, !sourceList.getWrappedList().isStackFromBottom()));
        } else if (PalabreApplication.isRssDefault() || isStandalone) {
            sourceList.getWrappedList().setOnScrollListener(new ScrollDirectionListener(floatingAction, !sourceList.getWrappedList().isStackFromBottom()));
        } else {
            throw new IllegalStateException("Managing source should be done in Extension settings activity");
        }
        if (isStandalone) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingAction.getLayoutParams();
            params.bottomMargin = ViewUtils.dpToPx(getActivity(), 62);
            floatingAction.setLayoutParams(params);
        }
        bottomSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(Mode.SEARCH);
                toggleBottomSheet();
            }
        });

        bottomOpml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android M the storage permission is requested first, under code 201;
                // onRequestPermissionsResult opens the picker once it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                    } else {
                        pickFile();
                    }
                } else {
                    pickFile();
                }

            }
        });

        bottomLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(Mode.LINK);
                toggleBottomSheet();
            }
        });
        recommendationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(Mode.RECOMMENDATIONS);
                toggleBottomSheet();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setText("");
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSearch();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In standalone mode back returns to recommendations rather than to the source
                // list.
                if (isStandalone) {
                    setMode(Mode.RECOMMENDATIONS);
                } else {
                    setMode(Mode.INITIAL);
                }
                ViewUtils.hideKeyboard(backButton);
            }
        });

        if (ThemeColors.isCustomColorsEnabled()) {
            fakeToolbar.setBackgroundColor(ThemeColors.getPrimaryColor(getActivity()));
        }
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the Search action used in SEARCH mode and the Go action used in
                // LINK mode.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying the text brings the topics grid back in place of the results and hides
                // the clear button.
                if (TextUtils.isEmpty(charSequence)) {
                    if (searchTopics.getVisibility() == View.GONE) {
                        searchTopics.setVisibility(View.VISIBLE);
                        searchResultList.setVisibility(View.GONE);
                    }
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The inflater is kept for RecommendationAdapter, and recommendation cards are spaced 4dp
        // apart.
        searchResultList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recommendationSources.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recommendationGrid.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        this.inflater = inflater;
        recommendationGrid.addItemDecoration(new SpacingDecoration(getActivity(), ViewUtils.dpToPx(getActivity(), 4)));

        // The loader id is 3 here and in both restartLoader calls; its data arrives in
        // onLoadFinished.
        getLoaderManager().initLoader(3, null, this);

        // A mode preset by newInstance is replayed here, and wasRestored makes RECOMMENDATIONS
        // keep the floating action visible.
        if (mode != Mode.INITIAL) {
            wasRestored = true;
            setMode(mode);
        }

        headerView = inflater.inflate(R.layout.manage_source_header, null);
        TextView title = (TextView) headerView.findViewById(android.R.id.text1);
        title.setText(getString(R.string.all));

        notificationIcon = (ImageView) headerView.findViewById(R.id.category_notification);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Each header setting is read under the RSS or the Feedly key, chosen by isRssActive, and
        // defaults to off; its icon is hidden while the setting is off.
        notificationsEnabled = prefs.getBoolean(PalabreApplication.isRssActive() ? PrefKeys.SYNC_NOTIFICATION_RSS_KEY : PrefKeys.SYNC_NOTIFICATION_FEEDLY_KEY, false);
        if (!notificationsEnabled) {
            notificationIcon.setVisibility(View.GONE);
        }
        autoReadabilityIcon = (ImageView) headerView.findViewById(R.id.category_auto_readability);
        autoReadability = prefs.getBoolean(PalabreApplication.isRssActive() ? "AUTO_READABILITY_RSS" : "AUTO_READABILITY_FEEDLY", false);
        if (!autoReadability) {
            autoReadabilityIcon.setVisibility(View.GONE);
        }

        hideCoverIcon = (ImageView) headerView.findViewById(R.id.category_hide_cover);
        hideCover = prefs.getBoolean(PalabreApplication.isRssActive() ? "HIDE_COVER_RSS" : "HIDE_COVER_FEEDLY", false);
        if (!hideCover) {
            hideCoverIcon.setVisibility(View.GONE);
        }

        // 0 hides the text; another value, such as 24, is formatted into the description and
        // shown.
        autoMarkAsRead = prefs.getInt(PalabreApplication.isRssActive() ? "AUTO_MARK_AS_READ_RSS" : "AUTO_MARK_AS_READ_FEEDLY", 0);
        final TextView autoMarkText = (TextView) headerView.findViewById(R.id.category_auto_mark_read);

        if (autoMarkAsRead != 0) {
            autoMarkText.setText(getString(R.string.auto_mark_as_read_description, autoMarkAsRead));
            autoMarkText.setVisibility(View.VISIBLE);
        } else {
            autoMarkText.setVisibility(View.GONE);
        }

        sourceList.addHeaderView(headerView);
        headerView.setOnClickListener(null);
        headerView.findViewById(R.id.feed_header_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.inflate(R.menu.manage_all_actions);
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The dialog is seeded from preferences, except auto mark as read, which
                        // comes from the field. Each change writes its preference with apply and
                        // updates the matching icon or text on the header row.
                        if (item.getItemId() == R.id.all_settings) {
                            SettingsDialog dialog = SettingsDialog.newInstance();
                            dialog.setAutoMarkAsRead(autoMarkAsRead);
                            dialog.setNotificationsEnabled(prefs.getBoolean(PalabreApplication.isRssActive() ?
                                    PrefKeys.SYNC_NOTIFICATION_RSS_KEY : PrefKeys.SYNC_NOTIFICATION_FEEDLY_KEY, false));
                            dialog.setAutoReadability(prefs.getBoolean(PalabreApplication.isRssActive() ?
                                    "AUTO_READABILITY_RSS" : "AUTO_READABILITY_FEEDLY", false));
                            dialog.setHideCover(prefs.getBoolean(PalabreApplication.isRssActive() ? "HIDE_COVER_RSS" :
                                    "HIDE_COVER_FEEDLY", false));
                            dialog.setHeaderTitle(getString(R.string.all));
                            dialog.setListener(new SettingsDialog.SettingsListener() {
                                @Override
                                public void onAutoMarkAsReadChanged(int hours) {
                                    autoMarkAsRead = hours;
                                    prefs.edit().putInt(PalabreApplication.isRssActive() ? "AUTO_MARK_AS_READ_RSS" : "AUTO_MARK_AS_READ_FEEDLY", autoMarkAsRead).apply();
                                    if (autoMarkAsRead != 0) {
                                        autoMarkText.setText(getString(R.string.auto_mark_as_read_description, autoMarkAsRead));
                                        autoMarkText.setVisibility(View.VISIBLE);
                                    } else {

                                        autoMarkText.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onNotificationsChanged(boolean enabled) {
                                    notificationsEnabled = enabled;
                                    prefs.edit().putBoolean(PalabreApplication.isRssActive() ? PrefKeys.SYNC_NOTIFICATION_RSS_KEY :
                                            PrefKeys.SYNC_NOTIFICATION_FEEDLY_KEY, notificationsEnabled).apply();
                                    if (!notificationsEnabled) {
                                        notificationIcon.setVisibility(View.GONE);
                                    } else {
                                        notificationIcon.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAutoReadabilityChanged(boolean enabled) {
                                    autoReadability = enabled;
                                    prefs.edit().putBoolean(PalabreApplication.isRssActive() ? "AUTO_READABILITY_RSS" : "AUTO_READABILITY_FEEDLY", autoReadability).apply();
                                    if (!autoReadability) {
                                        autoReadabilityIcon.setVisibility(View.GONE);
                                    } else {
                                        autoReadabilityIcon.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onHideCoverChanged(boolean enabled) {
                                    hideCover = enabled;
                                    prefs.edit().putBoolean(PalabreApplication.isRssActive() ? "HIDE_COVER_RSS" : "HIDE_COVER_FEEDLY", hideCover).apply();
                                    if (!hideCover) {
                                        hideCoverIcon.setVisibility(View.GONE);
                                    } else {
                                        hideCoverIcon.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            dialog.show(getActivity().getSupportFragmentManager(), SettingsDialog.class.getSimpleName());
                        }

                        // Returns false for every item, including the settings item it handled.
                        return false;
                    }
                });
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        // Registering in onStart means a sticky RefreshRegistrationEvent posted while the screen
        // was stopped is delivered when it returns, which restarts the loader.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // These fields are set to null so late callbacks can tell that the view is gone;
        // showSearchError and the INITIAL animation listener check them before touching views.
        sourceList = null;
        searchContainer = null;
        searchView = null;
        searchResultList = null;
        searchProgress = null;
        searchButton = null;
        backButton = null;
        sources = null;
        searchResultAdapter = null;
        searchTopics = null;
        clearButton = null;
        topicsGrid = null;
        floatingAction = null;
        bottomSearch = null;
        bottomOpml = null;
        bottomLink = null;
        resultContainer = null;
        feedImage = null;
        titleView = null;
        descriptionView = null;
        addButton = null;
        selectedLink = null;
        fragmentContainer = null;
        recommendationsButton = null;
        recommendationGrid = null;
        recommendationAdapter = null;
        recommendationCategoryContainer = null;
        recommendationSources = null;
        featuredAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        recommendationGrid = null;
        super.onDetach();
    }

    /**
     * Sticky and delivered on the main thread; each delivery restarts loader 3, which reloads the
     * catalog into onSourcesLoaded.
     */
    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEvent(RefreshRegistrationEvent event) {
        getLoaderManager().restartLoader(3, null, this);
    }

    /**
     * Uses EventBus's default delivery on the posting thread, so the grid update is moved onto the
     * UI thread. Tapping a topic copies it into the search box, puts the cursor at the end, and
     * runs a directory search.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(final TagsEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topics = event.getTags();
                topicsGrid.setAdapter(new SearchTopicAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>(topics)));
                topicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        searchView.setText((String) topicsGrid.getAdapter().getItem(i));
                        searchView.setSelection(searchView.getText().length());
                        searchSource();
                        ViewUtils.hideKeyboard(searchView);
                    }
                });
            }
        });
    }

    /**
     * Alpha 1 means the category list is showing. Hiding fades it out, sets it GONE, and restarts
     * the loader so the source list reflects any new order; showing fades it in over a fading
     * source list.
     */
    public void toggleCategoryList() {
        if (categoryList.getAlpha() == 1) {
            categoryList.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    categoryList.setVisibility(View.GONE);
                    getLoaderManager().restartLoader(3, null, ManageSourcesFragment.this);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            sourceList.animate().alpha(1);
            floatingAction.setHidden(false);
        } else {
            categoryList.setVisibility(View.VISIBLE);
            // The listener is cleared so the hide listener, kept by the animator, does not set the
            // list GONE and reload at the end of this fade-in.
            categoryList.animate().alpha(1).setListener(null);
            sourceList.animate().alpha(0);
            floatingAction.setHidden(true);
        }
    }

    /**
     * Entry point for OPML export. From Android M the storage permission is requested under code
     * 202, and onRequestPermissionsResult continues the export once it is granted.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 202);
            } else {
                requestExport();
            }
        } else {
            requestExport();
        }
    }

    /**
     * Code 201 resumes the import picker and 202 resumes the export; a denial, or an empty result
     * array, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 201: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFile();
                }
                return;
            }
            case 202: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestExport();
                }
                return;
            }
        }
    }
}
