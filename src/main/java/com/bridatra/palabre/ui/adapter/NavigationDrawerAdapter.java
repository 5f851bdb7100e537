/*
 * Drives a navigation drawer RecyclerView from one mixed list, items, holding String markers,
 * Category2 and Source2 rows, StaticItem menu rows and ExtensionRegistry.DataStoreItem rows.
 * getItemViewType maps each entry to a view type, onCreateViewHolder picks a holder, and
 * onBindViewHolder fills it and wires clicks to the NavigationListener, the EventBus or other
 * activities. Opening the account list parks every entry after the header in hiddenAccountItems
 * and shows enabled extensions instead. While it is open, updateContent and reloadStaticItems edit
 * that parked list. Each change to items ends with a notify call.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.api.ExtensionAccountInfo;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.CacheStatusEvent;
import com.bridatra.palabre.core.event.LogoutEvent;
import com.bridatra.palabre.core.event.PremiumEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.extensions.ExtensionAccountStore;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategorySelection;
import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.provider.widgets.keyword.KeywordQuery;
import com.bridatra.palabre.ui.activity.FeaturedExtensionsActivity;
import com.bridatra.palabre.ui.activity.HistoryActivity;
import com.bridatra.palabre.ui.activity.KeywordResultsActivity;
import com.bridatra.palabre.ui.activity.PalabreSettingsActivity;
import com.bridatra.palabre.ui.activity.WelcomeActivity;
import com.bridatra.palabre.ui.fragment.NavigationDrawerFragment;
import com.bridatra.palabre.ui.views.CountTextView;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.AvatarGenerator;
import com.bridatra.palabre.util.ImageUtils;
import com.bridatra.palabre.util.ThemeColors;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stable ids are enabled, so getItemId must give every entry in items a distinct long for the
 * RecyclerView to match rows across notifyDataSetChanged.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries in display order. With the account list closed the order is header marker, All
     * marker, categories (the expanded one followed by the category-all marker and its sources),
     * divider marker, then static items. The header marker stays at index 0, since
     * toggleAccountList and updateContent only touch entries from index 1 or 2 onward.
     */
    List<Object> items = new ArrayList<>();
    /**
     * Kept apart from items so the old static rows can be removed by equality from items or
     * hiddenAccountItems before buildStaticItems recreates them.
     */
    private List<StaticItem> staticItems = new ArrayList<>();

    /**
     * Title of the last source in the expanded category, set by toggleCategory; the source binder
     * draws a bottom divider under the source whose title matches it.
     */
    private String selectedSourceKey;

    private SharedPreferences preferences;

    private final static String logTag = "t";

    /**
     * Category currently opened in items, or null; compared by reference in toggleCategory,
     * selectSource and the row click handlers.
     */
    private Category2 expandedCategory;
    /**
     * Id of the opened category, kept apart from the object so updateContent can find and re-open
     * the matching category in a freshly supplied list; toggleCategory sets it to -1 when nothing
     * is open.
     */
    private long expandedCategoryId;
    /**
     * Id last passed to selectSource; -1 together with a null selectedSourceId means nothing is
     * selected, which highlights the All row.
     */
    private long selectedItemId = -1;

    /**
     * Latest category list; source click handlers and the last-source check in the source binder
     * read it, so it must hold at least one category while source rows are shown.
     */
    private List<Category2> categories;

    /**
     * Title and icon tint of an expanded category row; computed by updateAccentColor.
     */
    private int accentColor;

    /**
     * 0 while content rows follow the header, 1 while the enabled extensions are shown in their
     * place.
     */
    private int accountListState = 0;

    /**
     * Content entries after the header that toggleAccountList moved out while the state is 1, in
     * their original order; emptied when they are put back.
     */
    private List<Object> hiddenAccountItems = new ArrayList<>();
    private int totalUnreadCount;

    /**
     * Offline caching progress from the last CacheStatusEvent; a remaining count of 0 hides the
     * header's status block.
     */
    private int offlineRemainingCount = 0;
    private int offlineTotalCount = 0;
    private int categoryCount;

    private final NavigationListener listener;
    private final Activity activity;

    /**
     * Key compared with Source2.title to highlight a source row; null when a whole category or the
     * All row is selected.
     */
    @Nullable
    private String selectedSourceId;

    /**
     * Seeds items with the header, All marker, categories and divider, then lets buildStaticItems
     * append the static rows. The activity is used as the context for resources, preferences, the
     * content resolver and starting activities.
     */
    public NavigationDrawerAdapter(Activity activity, List<Category2> categories, NavigationListener listener) {
        this.activity = activity;
        this.categories = categories;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Runs before any bind, since the category binder reads accentColor.
        updateAccentColor();
        categoryCount = categories.size();
        items.add(CONTENT_HEADER_TYPE);
        items.add(CONTENT_ALL_TYPE);


        // Numbers categories and their sources in one running sequence from 1, written into
        // lastRead and fetchedAt, which getItemId returns as stable ids. Example: two categories
        // with 2 and 1 sources give category 1, sources 2 and 3, category 4, source 5. These stay
        // apart from the negative ids of other rows and from the divider's 10000-plus ids while
        // the sequence stays below 10000.
        long index = 1;
        for(Category2 cat : categories){
            cat.lastRead = index++;
            for(Source2 source: cat.sources){
                source.fetchedAt =index++;
            }
        }

        this.listener = listener;

        items.addAll(categories);
        items.add(CONTENT_DIVIDER_TYPE);

        // Appends static rows after the divider; it also queries the keyword provider, so
        // construction touches the content resolver.
        buildStaticItems();
        setHasStableIds(true);
    }

    /**
     * Opens cat or closes it when it is already open, so at most one category is open at a time.
     * expandedCategoryId and selectedSourceKey are reset first, which leaves both cleared after a
     * close.
     */
    private void toggleCategory(Category2 cat) {
        expandedCategoryId = -1;
        selectedSourceKey = null;

        // Removes the open category's marker and source rows; remove(Object) drops the first equal
        // String, and at most one category-all marker is ever present.
        if (expandedCategory != null) {
            items.remove(CATEGORY_ALL_TYPE_CONTENT);
            items.removeAll(expandedCategory.sources);
        }

        // Clicking the open category again ends with nothing expanded.
        if (expandedCategory == cat) {
            items.remove(CATEGORY_ALL_TYPE_CONTENT);
            items.removeAll(cat.sources);
            expandedCategory = null;
        } else {
            // Puts the category-all marker directly after the category and its sources after that;
            // the category-all binder reads its category at position - 1, so this order is
            // required. Example: a category at index 3 gets the marker at 4 and sources from 5.
            expandedCategoryId = cat.id;
            items.add(items.indexOf(cat) + 1, CATEGORY_ALL_TYPE_CONTENT);
            items.addAll(items.indexOf(cat) + 2, cat.sources);
            expandedCategory = cat;
            // Precondition: the category holds at least one source, otherwise get(size - 1) throws
            // IndexOutOfBoundsException.
            selectedSourceKey = cat.sources.get(cat.sources.size() - 1).title;
        }

        checkDuplicateIds();

        AppLog.info(logTag, "notifyDataSetChanged from toggleExpand");
        // A full refresh is needed because rows shift below the closed category and below the
        // opened one.
        notifyDataSetChanged();
    }

    /**
     * Swaps content and account list while keeping the header at position 0. Example: with 15
     * entries, state 0 parks the 14 after the header, reports 14 removed at position 1, then adds
     * enabled extensions plus the "more" marker; with 3 extensions it reports 4 inserted at
     * position 1.
     */
    private void toggleAccountList() {
        AppLog.info(logTag, "switchAccountListVisibility: " + accountListState);
        if (accountListState == 0) {
            final int currentItemsCount = items.size();
            hiddenAccountItems.addAll(items.subList(1, currentItemsCount));
            // removeAll matches by equals, so every entry after the header goes, marker strings
            // included.
            items.removeAll(hiddenAccountItems);
            AppLog.info(logTag, "notifyItemRangeInserted called from switchAccountListVisibility");
            notifyItemRangeRemoved(1, currentItemsCount - 1);

            List<ExtensionRegistry.DataStoreItem> enabledExtensions = getEnabledExtensions();
            items.addAll(enabledExtensions);
            // The "more" marker is bound by ExtensionViewHolder as a link to
            // FeaturedExtensionsActivity.
            items.add(CONTENT_GO_FEATURED_CONTENT);
            AppLog.info(logTag, "notifyItemRangeInserted called from switchAccountListVisibility");
            notifyItemRangeInserted(1, enabledExtensions.size() + 1);

            accountListState = 1;
        } else {
            final int currentItemsCount = items.size();
            // Copies the shown extension rows before removing them; subList is only a view of
            // items.
            List<Object> hiddenItems = new ArrayList<>();
            hiddenItems.addAll(items.subList(1, currentItemsCount));
            items.removeAll(hiddenItems);
            AppLog.info(logTag, "notifyItemRangeInserted called from switchAccountListVisibility");
            notifyItemRangeRemoved(1, currentItemsCount - 1);

            // Restores content in its parked order, then empties the parking list so the next
            // opening starts from nothing.
            items.addAll(hiddenAccountItems);
            AppLog.info(logTag, "notifyItemRangeInserted called from switchAccountListVisibility");
            notifyItemRangeInserted(1, hiddenAccountItems.size());
            hiddenAccountItems.clear();
            accountListState = 0;
        }
    }

    /**
     * Keeps the registry's extensions whose componentName is in the enabled set, in registry
     * order. An item is added once per matching set entry, and a Set holds each ComponentName
     * once, so each extension appears at most once.
     */
    private List<ExtensionRegistry.DataStoreItem> getEnabledExtensions() {
        ExtensionRegistry dataStore = ExtensionRegistry.getInstance(activity);
        List<ExtensionRegistry.DataStoreItem> availableExtensions = dataStore.getExtensions();
        Set<ComponentName> enabledExtensions = dataStore.getEnabledComponents();

        List<ExtensionRegistry.DataStoreItem> result = new ArrayList<>();

        for( ExtensionRegistry.DataStoreItem item : availableExtensions ) {
            for( ComponentName enabledExt : enabledExtensions ) {
                if( enabledExt.equals(item.componentName) ) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Logs each position whose stable id was already seen, naming both entries and, for sources,
     * their title and lastUpdated; the list is not changed. The closing log compares entry count
     * with distinct ids: 20 entries and 19 ids mean one collision.
     */
    public void checkDuplicateIds(){
        Map<Long, Object> idMap = new HashMap<>();
        for(int i=0;i<items.size();i++){
            long id = getItemId(i);
            if(idMap.keySet().contains(id)){
                AppLog.warn(logTag, "Id duplication for id "+ id + " between: "+ idMap.get(id) + " and "+items.get(i));
                if(idMap.get(id) instanceof Source2){
                    AppLog.info(logTag, "Stored source id: "+((Source2)idMap.get(id)).title + " "+((Source2)idMap.get(id)).lastUpdated);
                }
                if(items.get(i) instanceof Source2){
                    AppLog.info(logTag, "Content source id: "+((Source2)items.get(i)).title + " "+((Source2)items.get(i)).lastUpdated);
                }
            }
            idMap.put(id,items.get(i));
        }
        AppLog.info(logTag, "Ids compare: "+items.size() + " - "+idMap.size());
    }

    /**
     * Position 1 is the All row while the account list is closed; only that row shows
     * totalUnreadCount.
     */
    public void setTotalUnreadCount(int totalUnreadCount) {
        this.totalUnreadCount = totalUnreadCount;
        AppLog.info(logTag, "notifyItemChanged 1 called from setTotalUnreadCount");
        notifyItemChanged(1);
    }

    private static final int HEADER_TYPE = 0;
    private static final int ALL_ITEM_TYPE = 1;
    private static final int DIVIDER_TYPE = 2;
    private static final int GROUP_TITLE_TYPE = 3;
    private static final int DRAWER_ITEM_TYPE = 4;
    private static final int STATIC_ITEM_TYPE = 5;
    private static final int CATEGORY_ALL_TYPE = 6;
    private static final int EXTENSION_TYPE = 7;
    private static final int CONTENT_GO_FEATURED = 8;

    private static final long ID_HEADER = -1;
    private static final long ID_ALL = -2;
    private static final long ID_GROUP_TITLE = -3;

    private static final long ID_STATIC = -4;

    private static final long ID_EXTENSION = -1004;

    private static final long ID_CONTENT_OFFSET = 10000;


    private static final String CONTENT_HEADER_TYPE = "content_header";
    private static final String CONTENT_ALL_TYPE = "content_all";
    private static final String CONTENT_DIVIDER_TYPE = "content_divider";
    private static final String CONTENT_GROUP_CAT = "content_group_cat";
    private static final String CATEGORY_ALL_TYPE_CONTENT = "category_all";
    private static final String CONTENT_GO_FEATURED_CONTENT = "provider_more";


    public void prepareItemView(int position, ViewGroup itemView) {

    }

    /**
     * Posts to the main looper so callers on any thread get the list edit on the UI thread. It
     * returns early when both the id and the source key are unchanged. Otherwise it records the
     * key, and on a new id opens the category with that id unless it is already open. It ends with
     * a full refresh.
     */
    public void selectSource(final long id, @Nullable final String sourceId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // True when both keys are null, or both are non-null and equal; && binds tighter
                // than ||. Example: null and null gives true, "a" and null gives false.
                final boolean sameSource = (sourceId == null && selectedSourceId == null) || (sourceId != null && selectedSourceId != null) && selectedSourceId.equals(sourceId);
                if( sameSource && id == selectedItemId ) return;

                selectedSourceId = sourceId;
                if (id != selectedItemId) {
                    selectedItemId = id;
                    Category2 selectedCategory = null;
                    for (Object category : items) {
                        if (category instanceof Category2) {
                            Category2 cat = (Category2) category;
                            if (cat.id == id) {
                                if (expandedCategory != category) {
                                    selectedCategory = cat;
                                }
                            }
                        }
                    }

                    // An id that matches no category, such as -1 for All, opens nothing and leaves
                    // the current expansion in place.
                    if (selectedCategory != null) toggleCategory(selectedCategory);
                }


                checkDuplicateIds();

                AppLog.info(logTag, "notifyDataSetChanged called from select");
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the header shows this progress, and it stays at position 0 in both account-list states.
     */
    public void updateCacheProgress(CacheStatusEvent event) {
        offlineRemainingCount = event.getRemainingCount();
        offlineTotalCount = event.getTotalCount();
        notifyItemChanged(0);
    }

    /**
     * Replaces category and source rows with a new list while keeping the header, All row, divider
     * and static items. It renumbers like the constructor, so stable ids restart at 1 for the new
     * list.
     */
    public void updateContent(List<Category2> categories, int totalUnreadCount, boolean forceRefresh) {
        this.totalUnreadCount = totalUnreadCount;
        this.categories = categories;
        long index = 1;
        for(Category2 cat : categories){
            cat.lastRead = index++;
            for(Source2 source: cat.sources){
                source.fetchedAt =index++;
            }
        }
        if (accountListState == 0) {
            List<Object> toRemove = new ArrayList<>();

            for (Object item : items) {
                // Matches category rows, source rows and the category-all marker; the String test
                // applies only to the marker because && binds tighter than ||.
                if (item instanceof Category2 || item instanceof Source2 || item instanceof String && item.equals(CATEGORY_ALL_TYPE_CONTENT)) {
                    toRemove.add(item);
                }
            }
            items.removeAll(toRemove);

            // Index 2 is just after the header and the All marker.
            items.addAll(2, categories);

            // Re-opens the category whose id equals expandedCategoryId with the same
            // marker-then-sources layout as toggleCategory; if no category matches, the rebuilt
            // list shows none opened.
            for (Object item : items) {
                if (item instanceof Category2 && ((Category2) item).id == this.expandedCategoryId) {
                    expandedCategory = (Category2) item;
                    items.add(items.indexOf(item) + 1, CATEGORY_ALL_TYPE_CONTENT);
                    items.addAll(items.indexOf(item) + 2, ((Category2) item).sources);
                    // Leaving the loop here is required: items was just changed, and continuing
                    // the for-each would throw ConcurrentModificationException.
                    break;
                }
            }
        } else {
            List<Object> toRemove = new ArrayList<>();

            // While the account list is open the content is in hiddenAccountItems, which starts at
            // the All marker rather than the header, so categories go in at index 1 and nothing is
            // re-opened.
            for (Object item : hiddenAccountItems) {
                if (item instanceof Category2 || item instanceof Source2 || item instanceof String && item.equals(CATEGORY_ALL_TYPE_CONTENT)) {
                    toRemove.add(item);
                }
            }
            hiddenAccountItems.removeAll(toRemove);
            hiddenAccountItems.addAll(1, categories);

        }

        AppLog.info(logTag, "notifyDataSetChanged called from updateContent with needToReload: " + forceRefresh);
        checkDuplicateIds();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the static rows wherever the content currently lives. With the account list open,
     * old rows are first dropped from hiddenAccountItems. buildStaticItems always appends to
     * items, so the new rows are then moved from items to hiddenAccountItems.
     */
    public void reloadStaticItems(boolean staticChanged) {
        final boolean accountListOpen = accountListState == 1;
        if (accountListOpen) hiddenAccountItems.removeAll(staticItems);
        buildStaticItems();
        if (accountListOpen) {
            items.removeAll(staticItems);
            hiddenAccountItems.addAll(staticItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Recreates static rows in order: keywords (only when the keyword provider returns rows),
     * history, premium (ads enabled), manage sources, settings, share, invite, support (ads
     * disabled). Each StaticItem id from 1 to 8 feeds getItemId, so ids must stay distinct. The
     * new rows are appended at the end of items.
     */
    public void buildStaticItems() {
        items.removeAll(staticItems);
        staticItems.clear();

        // The cursor is only used to test whether any keyword rows exist and is closed right
        // after.
        KeywordCursor cursor = new KeywordQuery().query(activity.getContentResolver());

        if (cursor.getCount() > 0) {
            staticItems.add(new StaticItem(8, activity.getString(R.string.keywords), R.drawable.ic_keywords,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(new Intent(activity, KeywordResultsActivity.class));
                            closeDrawer();
                        }
                    }));
        }
        cursor.close();

        staticItems.add(new StaticItem(1, activity.getString(R.string.history), R.drawable.ic_history,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(new Intent(activity, HistoryActivity.class));
                        closeDrawer();
                    }
                }));

        if( PalabreApplication.areAdsEnabled() )
            staticItems.add(new StaticItem(2, activity.getString(R.string.palabre_premium), R.drawable.ic_nav_upgrade,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new PremiumEvent());
                            closeDrawer();
                        }
                    }));

        staticItems.add(new StaticItem(3, activity.getString(R.string.manage_sources), R.drawable.ic_nav_manage_sources,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the active extension's settings activity; without a current
                        // extension nothing happens, and an ActivityNotFoundException is
                        // swallowed, leaving the drawer open.
                        ComponentName cmp = PalabreApplication.getCurrentExtension();
                        if (cmp != null) {
                            try {
                                ExtensionRegistry dataStore = ExtensionRegistry.getInstance(activity);
                                ExtensionRegistry.DataStoreItem activeExtension = dataStore.getExtension(PalabreApplication.getCurrentExtension());

                                activity.startActivity(new Intent().setComponent(activeExtension.settingsComponent));
                                closeDrawer();
                            } catch (ActivityNotFoundException e) {
                                // do nothing
                            }
                        }
                    }
                }));

        staticItems.add(new StaticItem(4, activity.getString(R.string.action_settings), R.drawable.ic_nav_settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent settings = new Intent(activity, PalabreSettingsActivity.class);
                        activity.startActivity(settings);
                        closeDrawer();
                    }
                }));

        staticItems.add(new StaticItem(5, activity.getString(R.string.share_this_app), R.drawable.ic_nav_shareapp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The link is formatted into the share text; a later putExtra with EXTRA_TEXT
                // replaces the earlier value, so shareText is what is sent.
                String shareText = activity.getString(R.string.share_app_text, "http://goo.gl/OZrHr4");

                // Keeps the chosen share target out of this app's task when the task is reset from
                // the launcher.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                shareIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.share_app_title));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_app_title));
                shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text));

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_with)));
                closeDrawer();
            }
        }));

        staticItems.add(new StaticItem(6, activity.getString(R.string.invite_friend), R.drawable.ic_nav_mail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTracker.trackEvent(activity, "General", "AppInvite", "Launched");

                // Builds an app-invite intent with a message, a deep link and a custom image for
                // the invite screen.
                Intent intent = new AppInviteInvitation.IntentBuilder("Invite friends")
                        .setMessage("Check out one of my favorite Android app, Palabre. This invite get you 25% off the Pro version!")
                        .setDeepLink(Uri.parse("palabre://invited"))
                        .setCustomImage(Uri.parse("http://media.example/wp-content/uploads/2015/10/palabre-design.png"))
                        .setCallToActionText("View More")
                        .build();
                // The result arrives in the activity's onActivityResult with request code 42.
                activity.startActivityForResult(intent, 42);

                closeDrawer();
            }
        }));
        if( !PalabreApplication.areAdsEnabled() ) {
            staticItems.add(new StaticItem(7, activity.getString(R.string.support_palabre), R.drawable.ic_nav_donate, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be null, so the support action is skipped then but the
                    // drawer still asks to close.
                    if (listener != null) listener.onSupportRequested();
                    closeDrawer();
                }
            }));
        }
        items.addAll(staticItems);
    }

    /**
     * Forwards to the listener, which is expected to close the drawer; null listener means no
     * effect.
     */
    public void closeDrawer() {
        if (listener != null) listener.onDrawerClose();
    }

    /**
     * Returns to content when the account list is open; does nothing otherwise.
     */
    public void collapseAccountList() {
        if (accountListState == 1) toggleAccountList();
    }

    public void refreshHeader() {
        AppLog.info(logTag, "notifyItemChanged 0 called from refresh header");
        notifyItemChanged(0);
    }

    /**
     * Uses the teal color resource unless custom colors are on; then the dark theme uses the
     * primary color as is and the light theme its mapped variant. Call notifyDataSetChanged
     * afterwards for shown rows to pick it up.
     */
    public void updateAccentColor() {
        if (!ThemeColors.isCustomColorsEnabled()) {
            accentColor = ContextCompat.getColor(activity, R.color.teal);
        } else {
            accentColor = ThemeColors.isDarkTheme(activity) ? ThemeColors.getPrimaryColor(activity) : ThemeColors.getPrimaryColorMapped(activity);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gives each row type its own range: header -1, All -2, group title -3, featured link -4,
     * static items -4 minus their id (keywords, id 8, gives -12), category-all -4 minus the static
     * count minus position (7 static rows at position 5 give -16), extensions -1004 minus
     * position, divider 10000 plus position, categories and sources their sequence numbers from 1.
     */
    @Override
    public long getItemId(int position) {
        switch (getItemViewType(position)) {
            case HEADER_TYPE:
                return ID_HEADER;
            case ALL_ITEM_TYPE:
                return ID_ALL;
            case CATEGORY_ALL_TYPE:
                return ID_STATIC - staticItems.size() - position;
            case DIVIDER_TYPE:
                return ID_CONTENT_OFFSET + position;
            case GROUP_TITLE_TYPE:
                return ID_GROUP_TITLE;
            case CONTENT_GO_FEATURED:
                return ID_STATIC;
            case STATIC_ITEM_TYPE:
                Object staticItem = items.get(position);
                if (staticItem instanceof StaticItem) {
                    return ID_STATIC - ((StaticItem) staticItem).getId();
                } else {
                    // Reached for any entry getItemViewType could not place, such as an unknown
                    // String, since those fall through to STATIC_ITEM_TYPE.
                    throw new IllegalStateException("Content should be a static item. Current type: " + staticItem.getClass().getSimpleName());
                }
            case DRAWER_ITEM_TYPE:
                Object item = items.get(position);
                if (item instanceof Category2) {
                    return ((Category2) item).lastRead;
                } else if (item instanceof Source2) {
                    return ((Source2) item).fetchedAt;
                } else {
                    throw new IllegalStateException("Content should be either a Category or a Source. Current type: " + item.getClass().getSimpleName());
                }
            case EXTENSION_TYPE:
                return ID_EXTENSION - position;
            default:
                throw new IllegalStateException("Content is not a known type: " + items.get(position) + ". Current type: " + items.get(position).getClass().getSimpleName());
        }
    }

    /**
     * Known marker strings map to their types; Category2 and Source2 share DRAWER_ITEM_TYPE and
     * are told apart again when bound; any other object, including an unknown String, becomes
     * STATIC_ITEM_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        Object viewType = items.get(position);

        if (viewType instanceof String) {
            if (viewType.equals(CONTENT_HEADER_TYPE)) {
                return HEADER_TYPE;
            } else if (viewType.equals(CONTENT_ALL_TYPE)) {
                return ALL_ITEM_TYPE;
            } else if (viewType.equals(CONTENT_DIVIDER_TYPE)) {
                return DIVIDER_TYPE;
            } else if(viewType.equals(CONTENT_GROUP_CAT)) {
                return GROUP_TITLE_TYPE;
            } else if( viewType.equals(CATEGORY_ALL_TYPE_CONTENT) ) {
                return CATEGORY_ALL_TYPE;
            } else if( viewType.equals(CONTENT_GO_FEATURED_CONTENT) ) {
                return CONTENT_GO_FEATURED;
            }
        }

        if (viewType instanceof Category2) return DRAWER_ITEM_TYPE;
        if (viewType instanceof Source2) return DRAWER_ITEM_TYPE;
        if (viewType instanceof ExtensionRegistry.DataStoreItem) return EXTENSION_TYPE;

        return STATIC_ITEM_TYPE;
    }

    /**
     * Dispatches on the holder class, not the view type: category-all rows arrive in a
     * DrawerItemViewHolder and are recognised by their marker, and divider holders need no
     * binding. Holders are recycled between rows, so branches set visibility, colors, selection
     * and click listeners afresh instead of relying on earlier values.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).updateHeader();
        } else if (holder instanceof AllItemViewHolder) {
            // All row: the title is the read_modes entry at the stored READ_MODE_KEY index
            // (default 0), and the count is totalUnreadCount.
            prepareItemView(position, (ViewGroup) ((AllItemViewHolder) holder).container);
            ((AllItemViewHolder) holder).titleView.setText(activity.getResources().getTextArray(R.array.read_modes)[preferences.getInt(PrefKeys.READ_MODE_KEY, 0)]);

            ((AllItemViewHolder) holder).iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.nav_all));

            ((AllItemViewHolder) holder).titleView.setTextColor(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.black_transp_dd_dark) : activity.getResources().getColor(R.color.black_transp_dd));
            ((AllItemViewHolder) holder).iconView.setColorFilter(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.nav_icon_dark) : activity.getResources().getColor(R.color.nav_icon), PorterDuff.Mode.MULTIPLY);

            ((AllItemViewHolder) holder).countView.setText(String.valueOf(totalUnreadCount));
            ((AllItemViewHolder) holder).countView.setCurrentState(CountTextView.CountState.SELECTED);
            ((AllItemViewHolder) holder).countView.invalidate();


            ((AllItemViewHolder) holder).collapserView.setVisibility(View.GONE);
            ((AllItemViewHolder) holder).countView.setVisibility(View.VISIBLE);

            // Highlighted only with nothing selected, the state selectSource(-1, null) produces.
            if (selectedSourceId == null && selectedItemId == -1) {
                ((AllItemViewHolder) holder).container.setSelected(true);
            } else {
                ((AllItemViewHolder) holder).container.setSelected(false);
            }


                ((AllItemViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes any open category before navigating to everything with category
                        // id -1 and no source key.
                        if (expandedCategory != null) {
                            toggleCategory(expandedCategory);
                        }
                        listener.onNavigate(NavigationDrawerFragment.NavigationItemType.TYPE_CATEGORY, 0, -1, null);
                    }
                });

        } else if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).titleView.setText(activity.getString(R.string.categories));
        } else if (holder instanceof DrawerItemViewHolder) {
            prepareItemView(position, (ViewGroup) ((DrawerItemViewHolder) holder).container);
            Object item = items.get(position);

            // Category row: the total goes in the left badge, the right count and icon are hidden,
            // and the collapser is shown.
            if (item instanceof Category2) {
                final Category2 category = (Category2) item;
                ((DrawerItemViewHolder) holder).titleView.setText(category.name);
                ((DrawerItemViewHolder) holder).countView.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).collapserView.setVisibility(View.VISIBLE);
                ((DrawerItemViewHolder) holder).bottomDivider.setVisibility(View.GONE);

                ((DrawerItemViewHolder) holder).countView.setText(String.valueOf(category.getPriorityTotal()));
                ((DrawerItemViewHolder) holder).countView.setCurrentState(CountTextView.CountState.SELECTED);
                ((DrawerItemViewHolder) holder).countView.invalidate();

                // Caps the left badge: a total of 999 shows "999", 1000 or more shows "+".
                String readText = category.getPriorityTotal() < 1000 ? String.valueOf(category.getPriorityTotal()) : "+";

                ((DrawerItemViewHolder) holder).leftCountView.setText(readText);
                ((DrawerItemViewHolder) holder).leftCountView.setVisibility(View.VISIBLE);
                ((DrawerItemViewHolder) holder).leftCountView.setBackground(ContextCompat.getDrawable(activity, ThemeColors.isDarkTheme(activity) ? R.drawable.nav_rounded_rectangle_dark : R.drawable.nav_rounded_rectangle));

                ((DrawerItemViewHolder) holder).leftCountView.setTextColor(ContextCompat.getColor(activity, ThemeColors.isDarkTheme(activity) ? R.color.black : R.color.white));
                ((DrawerItemViewHolder) holder).iconView.setVisibility(View.GONE);

                // The open category has its collapser turned 180 degrees, a top divider and
                // accent-colored title.
                if (expandedCategoryId == category.id) {
                    ((DrawerItemViewHolder) holder).collapserView.setRotation(180);
                    ((DrawerItemViewHolder) holder).topDivider.setVisibility(View.VISIBLE);
                    ((DrawerItemViewHolder) holder).titleView.setTextColor(accentColor);
                    ((DrawerItemViewHolder) holder).iconView.setColorFilter(accentColor);
                } else {
                    ((DrawerItemViewHolder) holder).collapserView.setRotation(0);
                    ((DrawerItemViewHolder) holder).topDivider.setVisibility(View.INVISIBLE);
                    ((DrawerItemViewHolder) holder).titleView.setTextColor(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.black_transp_dd_dark) : activity.getResources().getColor(R.color.black_transp_dd));
                    ((DrawerItemViewHolder) holder).iconView.setColorFilter(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.nav_icon_dark) : activity.getResources().getColor(R.color.nav_icon), PorterDuff.Mode.MULTIPLY);
                }

                ((DrawerItemViewHolder) holder).collapserView.setColorFilter(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.nav_icon_dark) : activity.getResources().getColor(R.color.nav_icon), PorterDuff.Mode.MULTIPLY);
                ((DrawerItemViewHolder) holder).collapserView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The collapser toggles, so it is the way to close a category from its
                        // row.
                        toggleCategory(category);
                    }
                });

                ((DrawerItemViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row click only opens, never closes, then navigates to the category
                        // with source position 0 and no source key.
                        if (expandedCategory != category) toggleCategory(category);
                        listener.onNavigate(NavigationDrawerFragment.NavigationItemType.TYPE_SOURCE, 0, category.id, null);
                    }
                });

                ((DrawerItemViewHolder) holder).container.setSelected(false);
            } else if (item instanceof String && item.equals(CATEGORY_ALL_TYPE_CONTENT)) {
                // Reads its category at position - 1, relying on toggleCategory and updateContent
                // placing the marker directly after it.
                final Category2 category = (Category2) items.get(position - 1);

                ((DrawerItemViewHolder) holder).titleView.setText(activity.getString(R.string.all));
                ((DrawerItemViewHolder) holder).titleView.setTextColor(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.black_transp_dd_dark) : activity.getResources().getColor(R.color.black_transp_dd));
                ((DrawerItemViewHolder) holder).iconView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.nav_category_all));
                ((DrawerItemViewHolder) holder).iconView.setColorFilter(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.nav_icon_dark) : activity.getResources().getColor(R.color.nav_icon), PorterDuff.Mode.MULTIPLY);

                ((DrawerItemViewHolder) holder).countView.setVisibility(View.VISIBLE);
                ((DrawerItemViewHolder) holder).collapserView.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).topDivider.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).bottomDivider.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).leftCountView.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).iconView.setVisibility(View.VISIBLE);


                // Highlighted when its category is the selected id and no source is selected.
                if (selectedSourceId == null && category.id == selectedItemId) {
                    ((DrawerItemViewHolder) holder).container.setSelected(true);
                } else {
                    ((DrawerItemViewHolder) holder).container.setSelected(false);
                }

                ((DrawerItemViewHolder) holder).countView.setText(String.valueOf(category.getPriorityTotal()));
                ((DrawerItemViewHolder) holder).countView.setCurrentState(CountTextView.CountState.SELECTED);
                ((DrawerItemViewHolder) holder).countView.invalidate();

                ((DrawerItemViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onNavigate(NavigationDrawerFragment.NavigationItemType.TYPE_SOURCE, 0, category.id, null);
                    }
                });
            } else {
                // Source row.
                Source2 source = ((Source2) item);
                final Source2 finalSource = source;

                ((DrawerItemViewHolder) holder).titleView.setText(source.name);
                ((DrawerItemViewHolder) holder).titleView.setTextColor(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.black_transp_dd_dark) : activity.getResources().getColor(R.color.black_transp_dd));
                ((DrawerItemViewHolder) holder).iconView.setColorFilter(null);
                ((DrawerItemViewHolder) holder).leftCountView.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).iconView.setVisibility(View.VISIBLE);
                // Glide loads the icon from source.language as a bitmap into the icon view; the
                // listener handles the failure case.
                Glide.with(activity).load(source.language).asBitmap()
                        .listener(new RequestListener<Object, Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide place the loaded bitmap itself.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // fall back to a generated avatar when the source icon cannot be loaded
                                AvatarGenerator.loadAvatar(activity, finalSource.name, new AvatarGenerator.Callback() {
                                    @Override
                                    public void onBitmapReady(Bitmap bitmap) {
                                        if (((DrawerItemViewHolder) holder).iconView != null) ((DrawerItemViewHolder) holder).iconView.setImageBitmap(bitmap);
                                    }
                                });
                                // Returning true tells Glide the failure is handled, so it does
                                // not apply its own error result to the target.
                                return true;
                            }
                        }).into(((DrawerItemViewHolder) holder).iconView);

                // Highlighted when the title equals selectedSourceId; with a null selectedSourceId
                // equals returns false, so no source is highlighted.
                if (source.title.equals(selectedSourceId)) {
                    ((DrawerItemViewHolder) holder).container.setSelected(true);
                } else {
                    ((DrawerItemViewHolder) holder).container.setSelected(false);
                }

                ((DrawerItemViewHolder) holder).container.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(listener != null){
                                    // Finds the source's 1-based position in the category whose id
                                    // equals its lastUpdated; the third source gives 3, and no
                                    // matching category gives 0.
                                    int index = 0;
                                    for(Category2 cat : categories){
                                        if(cat.id==finalSource.lastUpdated){
                                            index = cat.sources.indexOf(finalSource)+1;
                                        }
                                    }

                                    // The category id passed is the source's lastUpdated and the
                                    // source key is its title, the same key selectSource later
                                    // compares.
                                    listener.onNavigate(
                                            NavigationDrawerFragment.NavigationItemType.TYPE_SOURCE,
                                            index,
                                            finalSource.lastUpdated,
                                            finalSource.title);
                                }
                            }
                        });

                ((DrawerItemViewHolder) holder).countView.setVisibility(View.VISIBLE);
                ((DrawerItemViewHolder) holder).collapserView.setVisibility(View.GONE);
                ((DrawerItemViewHolder) holder).topDivider.setVisibility(View.GONE);

                // True when the source belongs to the last category in categories; needs
                // categories to be non-empty.
                boolean isLastSource = categories.get(categories.size()-1).id==finalSource.lastUpdated;

                // Draws the bottom divider only under the last source of the opened category, and
                // never when that category is the final one.
                if (selectedSourceKey != null && selectedSourceKey.equals(source.title) && !isLastSource) {
                    ((DrawerItemViewHolder) holder).bottomDivider.setVisibility(View.VISIBLE);
                } else {
                    ((DrawerItemViewHolder) holder).bottomDivider.setVisibility(View.GONE);
                }

                ((DrawerItemViewHolder) holder).countView.setText(String.valueOf(source.priority));
                ((DrawerItemViewHolder) holder).countView.setCurrentState(CountTextView.CountState.SELECTED);
                ((DrawerItemViewHolder) holder).countView.invalidate();

            }
        } else if (holder instanceof StaticViewHolder) {
            // Static row: title, icon and tint come from the StaticItem and its click handler is
            // attached as is.
            prepareItemView(position, (ViewGroup) ((StaticViewHolder) holder).container);
            final StaticItem item = (StaticItem) items.get(position);
            ((StaticViewHolder) holder).titleView.setText(item.getTitle());
            ((StaticViewHolder) holder).iconView.setImageDrawable(activity.getResources().getDrawable(item.getIconRes()));

            ((StaticViewHolder) holder).titleView.setTextColor(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.black_transp_dd_dark) : activity.getResources().getColor(R.color.black_transp_dd));
            ((StaticViewHolder) holder).iconView.setColorFilter(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.nav_icon_dark) : activity.getResources().getColor(R.color.nav_icon), PorterDuff.Mode.MULTIPLY);

            ((StaticViewHolder) holder).container.setOnClickListener(item.clickListener);
        } else if (holder instanceof ExtensionViewHolder) {
            prepareItemView(position, (ViewGroup) ((ExtensionViewHolder) holder).container);
            ((ExtensionViewHolder) holder).titleView.setTextColor(ThemeColors.isDarkTheme(activity) ? activity.getResources().getColor(R.color.black_transp_dd_dark) : activity.getResources().getColor(R.color.black_transp_dd));
            // A String here is the "more" marker: clicking posts a LogoutEvent and opens
            // FeaturedExtensionsActivity, and the settings and remove buttons are hidden.
            if (items.get(position) instanceof String) {
                ((ExtensionViewHolder) holder).titleView.setText(activity.getString(R.string.more_extensions));
                ((ExtensionViewHolder) holder).iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_nd_add));
                ((ExtensionViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EventBus.getDefault().post(new LogoutEvent());
                        activity.startActivity(new Intent(activity, FeaturedExtensionsActivity.class));
                    }
                });
                ((ExtensionViewHolder) holder).settingsButton.setVisibility(View.GONE);
                ((ExtensionViewHolder) holder).removeButton.setVisibility(View.GONE);
            } else {
                // Extension row for one enabled extension.
                final ExtensionRegistry.DataStoreItem extension = (ExtensionRegistry.DataStoreItem) items.get(position);

                ((ExtensionViewHolder) holder).titleView.setText(extension.title);

                String url = ImageUtils.getAvatarUrl(activity, extension.componentName);

                ((ExtensionViewHolder) holder).iconView.setImageDrawable(extension.icon);
                // The extension icon is shown at once, then replaced by a circle image from the
                // avatar URL, with the icon as fallback; skipped when the icon is null.
                if( extension.icon!=null )
                    ImageUtils.loadCircleImage(activity, url, ((ExtensionViewHolder) holder).iconView, extension.icon);

                ((ExtensionViewHolder) holder).container.setOnClickListener(null);
                ((ExtensionViewHolder) holder).titleView.setClickable(false);
                ((ExtensionViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Makes this extension current and redraws every row so header and
                        // highlights follow the change.
                        AppLog.info(logTag, "notifyDataSetChanged called from changing extension");
                        PalabreApplication.setCurrentExtension(extension.componentName);
                        notifyDataSetChanged();
                    }
                });

                // Only extensions other than FEEDLY and RSS get a settings button; a missing
                // settings activity just prints a stack trace.
                if (extension.componentName != ExtensionComponents.FEEDLY && extension.componentName != ExtensionComponents.RSS) {
                    ((ExtensionViewHolder) holder).settingsButton.setVisibility(View.VISIBLE);

                    ((ExtensionViewHolder) holder).settingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent().setComponent(extension.settingsComponent);
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    ((ExtensionViewHolder) holder).settingsButton.setVisibility(View.GONE);
                }

                // Removal shared by all three dialogs: unregisters the extension; if no current
                // extension remains afterwards, it flags WAITING_FIRST_REFRESH, opens
                // WelcomeActivity with CLEAR_TOP and finishes this activity. It then posts an
                // enabled refresh event and drops the row from items.
                final Runnable removeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ExtensionRegistry dataStore = ExtensionRegistry.getInstance(activity);
                        dataStore.removeExtension(extension.componentName, true);
                        if (PalabreApplication.getCurrentExtension() == null) {
                            preferences.edit().putBoolean("WAITING_FIRST_REFRESH", true).apply();
                            Intent intent = new Intent(activity, WelcomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }

                        RefreshRegistrationEvent refreshEvent = new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER);
                        refreshEvent.setEnabled(true);
                        EventBus.getDefault().post(refreshEvent);

                        items.remove(extension);
                        AppLog.info(logTag, "notifyDataSetChanged called from removing extension");
                        notifyDataSetChanged();
                    }
                };

                // Default remove handler asking for confirmation; this local variable shadows the
                // NavigationListener field of the same name for the rest of this branch.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(activity, ThemeColors.isDarkTheme(activity) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                                .setIcon(ThemeColors.isDarkTheme(activity) ? R.drawable.ic_report_dark : R.drawable.ic_report)
                                .setTitle(R.string.remove_extension)
                                .setMessage(R.string.remove_extension_text)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Posting defers the removal to a later main-thread
                                        // message, after the dialog click returns, while the
                                        // header is redrawn now.
                                        new Handler(Looper.getMainLooper()).post(removeRunnable);
                                        AppLog.info(logTag, "notifyItemChanged 0 called from changing extension");
                                        notifyItemChanged(0);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                };

                // The FEEDLY row instead logs out: it blanks the stored account and token
                // preferences, resets the read mode to 0 and sync times, clears the client token,
                // and deletes the database before the shared removal.
                if (extension.componentName.equals(ExtensionComponents.FEEDLY)) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(activity, ThemeColors.isDarkTheme(activity) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                                    .setIcon(ThemeColors.isDarkTheme(activity) ? R.drawable.ic_report_dark : R.drawable.ic_report)
                                    .setTitle(R.string.log_out)
                                    .setMessage(R.string.log_out_feedly_text)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                                preferences.edit()
                                                        .putLong("LAST_FULL_FEEDLY_REFRESH", -1)

                                                        .putString("FEEDLY_TOKEN", "")
                                                        .putString("FEEDLY_REFRESH_TOKEN", "")

                                                        .putBoolean("MARK_AS_SAVED_INITIAL_IMPORT_DONE", false)

                                                        .putString("feedly_user_id", "")
                                                        .putInt(PrefKeys.READ_MODE_KEY, 0)
                                                        .putString("feedly_avatar", "")
                                                        .putLong("LAST_READ_UPDATED", 0)

                                                        .putLong("LAST_ARTICLE_IMAGE_RETRIEVE", 0)
                                                        .putString("feedly_name", "")
                                                        .putString("feedly_mail", "")
                                                        .apply();


                                                FeedlyClient.clearToken();

                                                // Closes the helper before deleteDatabase so no open
                                                // connection remains on the file being deleted.
                                                PalabreDatabaseHelper.getInstance(activity, "palabre.db").close();
                                                activity.deleteDatabase("palabre.db");
                                                new Handler(Looper.getMainLooper()).post(removeRunnable);
                                                AppLog.info(logTag, "notifyItemChanged 0 called from changing extension");
                                                notifyItemChanged(0);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    };
                } else if (extension.componentName.equals(ExtensionComponents.RSS)) {
                    // The RSS row keeps the remove wording but first deletes stored article,
                    // source, category and source-category rows.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(activity, ThemeColors.isDarkTheme(activity) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                                    .setIcon(ThemeColors.isDarkTheme(activity) ? R.drawable.ic_report_dark : R.drawable.ic_report)
                                    .setTitle(R.string.remove_extension)
                                    .setMessage(R.string.remove_extension_text)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Sets RSS as current before the deletes through the
                                            // content resolver run.
                                            PalabreApplication.setCurrentExtension(extension.componentName);
                                            (new ArticleSelection()).delete(activity.getContentResolver());
                                            (new SourceSelection()).delete(activity.getContentResolver());
                                            (new CategorySelection()).delete(activity.getContentResolver());
                                            (new SourceCategorySelection()).delete(activity.getContentResolver());
                                            new Handler(Looper.getMainLooper()).post(removeRunnable);
                                            AppLog.info(logTag, "notifyItemChanged 0 called from changing extension");
                                            notifyItemChanged(0);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    };
                }

                ((ExtensionViewHolder) holder).removeButton.setVisibility(View.VISIBLE);
                ((ExtensionViewHolder) holder).removeButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * EXTENSION_TYPE and CONTENT_GO_FEATURED share ExtensionViewHolder; DRAWER_ITEM_TYPE,
     * CATEGORY_ALL_TYPE and any unlisted type get a DrawerItemViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_TYPE) {
            return new HeaderViewHolder(parent);
        } else if (viewType == ALL_ITEM_TYPE) {
            return new AllItemViewHolder(parent);
        } else if (viewType == DIVIDER_TYPE) {
            return new DividerViewHolder(parent);
        } else if (viewType == GROUP_TITLE_TYPE) {
            return new GroupViewHolder(parent);
        } else if (viewType == STATIC_ITEM_TYPE) {
            return new StaticViewHolder(parent);
        } else if (viewType == EXTENSION_TYPE) {
            return new ExtensionViewHolder(parent);
        } else if( viewType == CONTENT_GO_FEATURED ) {
            return new ExtensionViewHolder(parent);
        }
        return new DrawerItemViewHolder(parent);
    }

    /**
     * Holder for category, category-all and source rows; static, so unlike the inner holders it
     * holds no adapter reference. Views are inflated with attachToRoot false because the
     * RecyclerView attaches them itself.
     */
    static class DrawerItemViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView titleView;
        private final ImageView iconView;
        private final CountTextView countView;
        private final ImageView collapserView;
        private final View topDivider;
        private final View bottomDivider;
        /**
         * Badge holding the capped category total.
         */
        private final TextView leftCountView;
        public DrawerItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_list_item, parent, false));

            container = itemView.findViewById(R.id.container);
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            countView = (CountTextView) itemView.findViewById(R.id.count);
            collapserView = (ImageView) itemView.findViewById(R.id.collapser);
            topDivider = itemView.findViewById(R.id.top_divider);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
            leftCountView = (TextView) itemView.findViewById(R.id.left_count);
        }
    }

    /**
     * Holder for the All row, reusing the list item layout; its collapser is hidden when bound.
     */
    class AllItemViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView titleView;
        private final ImageView iconView;
        private final CountTextView countView;
        private final View collapserView;
        public AllItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_list_item, parent, false));

            container = itemView.findViewById(R.id.container);
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            countView = (CountTextView) itemView.findViewById(R.id.count);
            collapserView = itemView.findViewById(R.id.collapser);
        }
    }

    /**
     * Created for GROUP_TITLE_TYPE; its title is set to the categories string.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        public GroupViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_group, parent, false));

            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Plain divider layout; nothing is bound.
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_divider, parent, false));
        }
    }

    /**
     * Static rows never show a collapser or count and their bind branch does not touch them, so
     * both are hidden once here.
     */
    class StaticViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView titleView;
        private final ImageView iconView;
        private final CountTextView countView;
        private final View collapserView;

        public StaticViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_list_item, parent, false));

            container = itemView.findViewById(R.id.container);
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            countView = (CountTextView) itemView.findViewById(R.id.count);
            collapserView = itemView.findViewById(R.id.collapser);
            collapserView.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Provider item layout with settings and remove buttons, used for extension rows and the
     * "more" link.
     */
    class ExtensionViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        private final ImageView iconView;
        private final View container;
        private final ImageButton settingsButton;
        private final ImageButton removeButton;

        public ExtensionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_provider_item, parent, false));

            titleView = (TextView) itemView.findViewById(R.id.item);
            iconView = (ImageView) itemView.findViewById(R.id.item_image);
            container = itemView.findViewById(R.id.container);
            settingsButton = (ImageButton) itemView.findViewById(R.id.extension_settings);
            removeButton = (ImageButton) itemView.findViewById(R.id.extension_remove);
        }
    }

    /**
     * Inner class because updateHeader reads adapter state: offline counts, preferences and the
     * toggle method.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout accountContainer;
        private final ImageButton expandButton;
        private final ImageView avatarView;
        private final TextView emailView;
        private final TextView nameView;

        private final LinearLayout switchAccountContainer;
        private final View offlineContainer;
        private final TextView offlineStatusView;

        private final ImageView headerBackground;

        public HeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_header, parent, false));

            accountContainer = (RelativeLayout) itemView.findViewById(R.id.feedly_logged_in);
            expandButton = (ImageButton) itemView.findViewById(R.id.account_expand);
            avatarView = (ImageView) itemView.findViewById(R.id.feedly_avatar);
            emailView = (TextView) itemView.findViewById(R.id.feedly_email);
            nameView = (TextView) itemView.findViewById(R.id.feedly_name);

            switchAccountContainer = (LinearLayout) itemView.findViewById(R.id.switch_account_container);
            offlineContainer = itemView.findViewById(R.id.offline_status_container);
            offlineStatusView = (TextView) itemView.findViewById(R.id.offline_status);

            headerBackground = (ImageView) itemView.findViewById(R.id.header_bg);

            // Filled once at creation; onBindViewHolder calls updateHeader again on every bind.
            updateHeader();
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles first, then turns the arrow to match the new state: 180 degrees
                    // while the account list is open.
                    toggleAccountList();

                    if (accountListState == 0) {
                        expandButton.animate().rotationX(0).rotationY(0);
                    } else {
                        expandButton.animate().rotationX(180).rotationY(180);
                    }
                }
            });
        }

        /**
         * Tints the header background, then, with a current extension, shows its account name,
         * email and avatar, up to two switch buttons for other enabled extensions and the offline
         * status. It returns early when the registry has no entry for the current extension.
         */
        public void updateHeader() {
            int primaryColor = ThemeColors.isCustomColorsEnabled() ?ThemeColors.getPrimaryColor(activity) :
                    ContextCompat.getColor(activity,ThemeColors.isDarkTheme(activity) ?  R.color.teal_dark : R.color.teal);
            this.headerBackground.setColorFilter(primaryColor, PorterDuff.Mode.OVERLAY);
            if(accountContainer ==null)
                return;

            String avatarUrl;
            Drawable defaultAvatar;

            if (PalabreApplication.getCurrentExtension() != null) {
                accountContainer.setVisibility(View.VISIBLE);
                // Clears padding on Lollipop and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {itemView.setPadding(0, 0, 0, 0);}

                String email = "";
                String name = "";

                ExtensionRegistry dataStore = ExtensionRegistry.getInstance(activity);
                ExtensionRegistry.DataStoreItem activeExtension = dataStore.getExtension(PalabreApplication.getCurrentExtension());
                if (activeExtension == null) {
                    return;
                }
                // The FEEDLY account reads its stored name, mail and avatar; an empty name is
                // replaced by the logged-in string.
                if (PalabreApplication.isFeedlyActive()) {
                    email = preferences.getString("feedly_mail", "");
                    name = preferences.getString("feedly_name", "");
                    if (TextUtils.isEmpty(name)) name = activity.getString(R.string.feedly_logged_in);
                    avatarUrl = preferences.getString("feedly_avatar", "");
                    defaultAvatar = activity.getResources().getDrawable(R.drawable.ic_feedly);
                } else if (PalabreApplication.isRssActive()) {
                    defaultAvatar = activity.getResources().getDrawable(R.drawable.ic_rss);
                    name = activity.getString(R.string.rss);
                    avatarUrl = "";
                } else {
                    // Other extensions look up account info by the flattenToShortString of the
                    // component; without it the extension title is shown and the default image
                    // address is used.
                    final ExtensionAccountStore accountStore = ExtensionAccountStore.getInstance(activity);
                    final ExtensionAccountInfo accountInfo = accountStore != null && accountStore.getAccounts() !=null ? (ExtensionAccountInfo) accountStore.getAccounts().get(
                            activeExtension.componentName.flattenToShortString())
                            : null;
                    if (accountInfo != null) {
                        avatarUrl = accountInfo.getAvatarUrl();
                        avatarView.setColorFilter(null);
                        email = accountInfo.getEmail();
                        name = accountInfo.getName();
                    } else {
                        name = activeExtension.title;
                        avatarUrl = "";
                    }
                    defaultAvatar = activeExtension.icon;
                }

                // An empty avatar URL is replaced by a default image address.
                if (TextUtils.isEmpty(avatarUrl))
                    avatarUrl = "http://www.media.example/palabre/img/default_account.png";

                if( defaultAvatar != null )
                    ImageUtils.loadCircleImage(activity, avatarUrl, avatarView, defaultAvatar);


                nameView.setText(name);
                if (TextUtils.isEmpty(email)) {
                    emailView.setVisibility(View.GONE);
                } else {
                    emailView.setVisibility(View.VISIBLE);
                    emailView.setText(email);
                }

                // Both buttons are cleared first so a slot left unused on this pass shows nothing
                // from an earlier bind.
                ImageView firstButton = (ImageView) switchAccountContainer.findViewById(R.id.switch_account_1);
                ImageView secondButton = (ImageView) switchAccountContainer.findViewById(R.id.switch_account_2);
                int counter = 0;

                firstButton.setOnClickListener(null);
                secondButton.setOnClickListener(null);
                firstButton.setImageBitmap(null);
                secondButton.setImageBitmap(null);
                // Walks enabled components in set order, skipping the active one and any the
                // registry does not know, and stops once two buttons are filled.
                for (final ComponentName componentName : ExtensionRegistry.getInstance(activity).getEnabledComponents()) {
                    if (counter > 1)
                        break;
                    if (componentName.equals(activeExtension.componentName))
                        continue;
                    final ExtensionRegistry.DataStoreItem item = ExtensionRegistry.getInstance(activity).getExtension(componentName);
                    if (item == null)
                        continue;

                    String extensionAvatarUrl;
                    Drawable extensionDefaultAvatar;
                    if (item.componentName == ExtensionComponents.FEEDLY) {
                        extensionAvatarUrl = preferences.getString("feedly_avatar", "");
                        extensionDefaultAvatar = activity.getResources().getDrawable(R.drawable.ic_feedly);
                    } else if (item.componentName == ExtensionComponents.RSS) {
                        extensionAvatarUrl = null;
                        extensionDefaultAvatar = activity.getResources().getDrawable(R.drawable.ic_rss);
                    } else {
                        final ExtensionAccountStore accountStore = ExtensionAccountStore.getInstance(activity);
                        ExtensionAccountInfo extensionAccountInfo = accountStore != null && accountStore.getAccounts() !=null ?
                                (ExtensionAccountInfo) accountStore.getAccounts().get(item.componentName.flattenToShortString())
                                : null;

                        if (extensionAccountInfo != null) {
                            extensionAvatarUrl = extensionAccountInfo.getAvatarUrl();
                        } else {
                            extensionAvatarUrl = null;
                        }
                        extensionDefaultAvatar = item.icon;
                    }

                    // The first extension found goes to switch_account_2 and the second to
                    // switch_account_1.
                    ImageView extensionAvatarView = (ImageView) switchAccountContainer.findViewById(counter == 0 ? R.id.switch_account_2 : R.id.switch_account_1);


                    if (TextUtils.isEmpty(extensionAvatarUrl))
                        extensionAvatarUrl = "http://www.media.example/palabre/img/default_account.png";

                    if( extensionDefaultAvatar != null )
                        ImageUtils.loadCircleImage(activity,extensionAvatarUrl,extensionAvatarView,extensionDefaultAvatar);

                    extensionAvatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empties the drawer content with an empty category list and zero
                            // unread before switching, so the old extension's rows are not shown
                            // meanwhile.
                            updateContent(new ArrayList<Category2>(), 0, true);
                            PalabreApplication.setCurrentExtension(componentName);

                        }
                    });

                    counter++;
                }

                // With nothing left to cache the offline block is hidden; otherwise it gets a teal
                // or mapped background by theme.
                if (offlineRemainingCount == 0) {
                    offlineContainer.setVisibility(View.GONE);
                } else {
                    offlineContainer.setVisibility(View.VISIBLE);
                    int backgroundColor = ThemeColors.isCustomColorsEnabled() ?ThemeColors.getPrimaryColorMapped(activity):
                            ContextCompat.getColor(activity,ThemeColors.isDarkTheme(activity) ? R.color.teal : R.color.teal_dark );
                    offlineContainer.setBackgroundColor(backgroundColor);
                    // Shows the cached count over the total: 30 remaining out of 100 gives "70 /
                    // 100". The block is hidden once nothing remains.
                    offlineStatusView.setText(activity.getString(R.string.offline_caching, ((offlineTotalCount - offlineRemainingCount) + " / " + offlineTotalCount)));
                }
            }


        }
    }

    /**
     * One menu row: id, title, icon and click handler. getItemId subtracts the id from ID_STATIC,
     * so ids must be unique among static items. toString feeds the log lines of checkDuplicateIds.
     */
    private class StaticItem {

        private int id;
        String title;
        int iconRes;
        View.OnClickListener clickListener;

        public StaticItem(int id, String title, @DrawableRes int iconRes, View.OnClickListener clickListener) {
            this.title = title;
            this.iconRes = iconRes;
            this.clickListener = clickListener;
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "StaticItem: "+title;
        }
    }

    /**
     * Callbacks from drawer rows to the hosting screen.
     */
    public interface NavigationListener {
        /**
         * position is the 1-based source index in its category or 0, categoryId is -1 for the All
         * row, and sourceKey is a source title or null.
         */
        void onNavigate(NavigationDrawerFragment.NavigationItemType type, int position, long categoryId, String sourceKey);

        /**
         * Called after static items and drawer actions start another screen or event.
         */
        void onDrawerClose();

        /**
         * Called by the support row, which exists only when ads are disabled.
         */
        void onSupportRequested();
    }
}
