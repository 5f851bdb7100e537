/*
 * Drives the navigation drawer, a RecyclerView of categories and their sources. The host activity
 * must implement NavigationCallbacks, which onAttach checks, and must call setUp to attach the
 * DrawerLayout and the action-bar toggle. Taps in the adapter go through selectItem, which records
 * the choice, highlights it, tells the activity and closes the drawer. Between onStart and onStop
 * the fragment is registered on EventBus. A sticky RepositoryHolder event creates or updates the
 * adapter, and other events move the selection, refresh the sync row, cache progress or accent
 * colours. The options menu covers refresh and a mark-all-read action whose confirmation can be
 * remembered.
 */
package com.bridatra.palabre.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.CacheStatusEvent;
import com.bridatra.palabre.core.event.ClickTarget;
import com.bridatra.palabre.core.event.ExtrasEvent;
import com.bridatra.palabre.core.event.ImportCompletedEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.event.RepositoryHolder;
import com.bridatra.palabre.core.event.SyncStartedEvent;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.ui.adapter.NavigationDrawerAdapter;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.ui.dialog.SupportDialogFragment;
import com.bridatra.palabre.ui.views.ListViewUtils;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends Fragment {
    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    /**
     * -1 means all categories are selected; it is set together with sourceId by selectItem and by
     * ExtrasEvent.
     */
    private long categoryId;
    private String sourceId = null;

    /**
     * Default shared preferences
     */
    private SharedPreferences preferences;

    /**
     * Fragments' UI. If this is null, it means that this fragment's UI was not created yet.
     */
    private View rootView;
    /**
     * Assigned in onCreateView; updateCategories attaches the adapter to it the first time
     * categories arrive.
     */
    private RecyclerView drawerContent;

    /**
     * List of categories
     */
    private List<Category2> categories = new ArrayList<>();

    /**
     * Navigation drawer listener that main activity must implement. The Drawer must update the
     * UI based on those callbacks
     */
    private NavigationCallbacks callbacks;

    /**
     * Drawer layout, to open / close the drawer
     */
    private DrawerLayout drawerLayout;

    /**
     * Drawer toggle, to open / close the drawer
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Root view of the drawer
     */
    private View drawerView;

    /**
     * Created lazily by the first updateCategories call, so every use before then is null-checked.
     */
    private NavigationDrawerAdapter adapter;

    /**
     * With selectedType, this holds the last selection, which onCreate replays. A new instance
     * starts at category position 0.
     */
    private int selectedPosition = 0;

    private NavigationItemType selectedType = NavigationItemType.TYPE_CATEGORY;


    public enum NavigationItemType {
        /**
         * Category item
         */
        TYPE_CATEGORY,
        /**
         * Source item, part of a category
         */
        TYPE_SOURCE
    }

    /**
     * Callbacks interface
     */
    public interface NavigationCallbacks {

        /**
         * Notified when a category or source is selected
         * @param itemType type of the selected element
         * @param categoryPosition position the category
         * @param categoryId id of the selected category (-1 if all categories are selected)
         * @param sourceId source id if a source is selected, otherwise null
         */
        void onItemSelected2(NavigationItemType itemType, int categoryPosition, long categoryId, String sourceId);
    }

    /**
     * The order is: store state, highlight in the adapter, notify the activity, then close the
     * drawer. Each of the last three is skipped while its object is still null, as during
     * onCreate, which runs before the adapter exists and before setUp.
     */
    private void selectItem(NavigationItemType itemType, int position, long categoryId, String sourceId) {
        this.categoryId = categoryId;
        this.sourceId = sourceId;
        this.selectedPosition = position;
        this.selectedType = itemType;

        if (adapter != null)
            adapter.selectSource(categoryId, sourceId);

        if (callbacks != null)
            callbacks.onItemSelected2(itemType, position, categoryId, sourceId);

        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Update the categories
     * @param cats The categories
     * @param unreadCount Counters to update
     * @param fullRefresh Boolean indicating whether a full refresh is required
     */
    private void updateCategories(List<Category2> cats, int unreadCount, boolean fullRefresh) {
        // The first call builds the adapter from cats and attaches it; later calls only pass new
        // content, the unread count and the refresh mode to the existing adapter.
        if (adapter == null) {
            AppLog.info(TAG, "Creating ND content");
            adapter = new NavigationDrawerAdapter(getActivity(), cats,
                new NavigationDrawerAdapter.NavigationListener() {
                    @Override
                    public void onNavigate(NavigationItemType itemType, int position, long categoryId, String sourceId) {
                        selectItem(itemType, position, categoryId, sourceId);
                    }

                    @Override
                    public void onDrawerClose() {
                        if (drawerLayout != null)
                            drawerLayout.closeDrawer(drawerView);
                    }

                    @Override
                    public void onSupportRequested() {
                        // The dialog is shown first and then given the activity's billing helper;
                        // the cast requires the host to be MainActivity.
                        SupportDialogFragment supportDialogFragment = SupportDialogFragment.newInstance();
                        supportDialogFragment.show(getFragmentManager(), SupportDialogFragment.class.getSimpleName());
                        supportDialogFragment.queryInventory(((MainActivity) getActivity()).getBillingHelper());
                    }
                });
            drawerContent.setAdapter(adapter);
        } else {
            adapter.updateContent(cats, unreadCount, fullRefresh);
        }
    }

    private ActionBar getActionBar() {
        // Requires an AppCompatActivity host; setUp dereferences the returned action bar directly.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Only collapses the account list; it has no effect before the adapter exists.
     */
    public void refresh() {
        if (adapter != null)
            adapter.collapseAccountList();
    }

    /**
     * Set up the navigation drawer
     * @param fragmentId the Id of the Drawer fragment
     * @param drawerLayout drawer layout that triggers the opening of the drawer content
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // drawerView is looked up in the activity by the fragment's id; closeDrawer and
        // isDrawerOpen both target it.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
            getActivity(),                    /* host Activity */
            this.drawerLayout,                    /* DrawerLayout object */
            null, /* nav drawer icon to replace 'Up' caret */
            R.string.navigation_drawer_open,  /* "open drawer" description */
            R.string.navigation_drawer_close  /* "close drawer" description */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toggle can report drawer changes after this fragment has been detached, when
                // getActivity would be null, so those callbacks stop here.
                if (!isAdded()) { return; }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) { return; }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };


        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Running after the posted layout pass lets the toggle's icon match a drawer state
                // restored from a saved instance.
                drawerToggle.syncState();
            }
        });

        // Without this registration the toggle would receive no open or close callbacks, and the
        // menu would not be invalidated.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Rebuilds the adapter's fixed items for the compact or normal layout; it has no effect before
     * the adapter exists.
     */
    public void setCompact(boolean compactMode) {
        if (adapter != null) {
            adapter.reloadStaticItems(compactMode);
        }
    }

    public void resetCategories() {
        if (adapter != null) {
            adapter.refreshHeader();
        }
    }

    public boolean isDrawerOpen() {
        // Reports false until setUp has supplied the drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Attaching to a host that does not implement the interface fails at once with a
            // ClassCastException.
            callbacks = (NavigationCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Replays the stored type and position, but always with all categories (-1) and no source,
        // so the activity gets a selection before any data arrives.
        selectItem(selectedType, selectedPosition, -1, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerContent = (RecyclerView) rootView
                .findViewById(R.id.navigation_drawer_content);
        drawerContent.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // The list is at least one screen tall.
        drawerContent.setMinimumHeight(ViewUtils.getScreenHeight(getActivity()));

        if (ThemeColors.isCustomColorsEnabled()) {
            ListViewUtils.setEdgeEffectColor(drawerContent, ThemeColors.getPrimaryColor(getActivity()));
        }

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExtrasEvent event) {
        // Bundle.getLong returns 0 when "category" is missing. An empty source string is turned
        // into null, so "no source" always reaches the adapter as null.
        long categoryId = event.getExtras().getLong("category");
        String sourceId = event.getExtras().getString("source");
        if (TextUtils.isEmpty(sourceId)) sourceId = null;

        // Unlike selectItem, this only updates state and the highlight; the activity is not called
        // back and the drawer is not closed.
        this.categoryId = categoryId;
        this.sourceId = sourceId;

        if (adapter != null)
            adapter.selectSource(this.categoryId, this.sourceId);
    }

    /**
     * Rebinds only the adapter row at position 1 when a sync starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncStartedEvent event) {
        // Runs on the main thread, whatever thread posted the event.
        if (adapter != null)
            adapter.notifyItemChanged(1);
    }

    /**
     * No thread mode is given, so this runs on the thread that posted the event. It selects all
     * categories and removes the sticky event, so a later register in onStart does not deliver it
     * again.
     */
    @Subscribe(sticky = true)
    public void onEvent(ImportCompletedEvent event) {
        AppLog.debug(TAG, "GoToDefaultCategoryEvent");
        selectItem(NavigationItemType.TYPE_CATEGORY, 0, -1L, null);
        EventBus.getDefault().removeStickyEvent(ImportCompletedEvent.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CacheStatusEvent event) {
        if (adapter != null) {
            adapter.updateCacheProgress(event);
        }
    }

    /**
     * Because the event is sticky, registering in onStart immediately delivers the latest
     * repository, so the drawer is filled each time the fragment starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(RepositoryHolder repositoryHolder) {
        AppLog.info(TAG, "CategoryListDataChangedEvent received");

        List<Category2> cats = repositoryHolder.getRepository().getCategories();

        // Only the counters need a refresh
        if (repositoryHolder.getRepository().isCounterRefreshRequired()) {
            // Counter-only updates keep the current category structure and do not replace the
            // stored categories list. The total is clamped at zero, so -3 shows as 0 and 7 as 7.
            updateCategories(cats, repositoryHolder.getRepository().getUnreadCount(), false);
            adapter.setTotalUnreadCount(repositoryHolder.getRepository().getUnreadCount() > 0 ? repositoryHolder.getRepository().getUnreadCount() : 0);

            AppLog.info(TAG, "Refresh Counters Required");

        } else {
            // Full refresh, unless the categories did not change

            if (cats == null) {
                AppLog.info(TAG, "Cats are empty");
                return;
            }

            // Lists count as unchanged only if both are the same non-zero size and, at each index,
            // the priority total, id and number of sources all match. For example, two lists of
            // four where the third category gained a source differ, and an empty list always takes
            // the full refresh.
            boolean equal = (categories.size() == cats.size() && cats.size() != 0);

            if (equal) {
                for (int i = 0; i < cats.size(); i++) {
                    if (cats.get(i).getPriorityTotal() != categories.get(i).getPriorityTotal() ||
                            cats.get(i).id != categories.get(i).id || cats.get(i).sources.size() != categories.get(i).sources.size()) {
                        equal = false;
                        break;
                    }
                }
            }

            if (equal) {
                AppLog.info(TAG, "Cats are same");
                return;
            }

            // The adapter is refreshed before the new list becomes the baseline for the next
            // comparison.
            updateCategories(cats, repositoryHolder.getRepository().getUnreadCount(), true);
            adapter.setTotalUnreadCount(repositoryHolder.getRepository().getUnreadCount() > 0 ? repositoryHolder.getRepository().getUnreadCount() : 0);

            // The repository's list itself is kept, not a copy, for the next comparison.
            categories = cats;
        }

    }

    @Subscribe(sticky = true)
    public void onEventMainThread(ClickTarget event) {
        // The sticky event is removed first so it is handled once, then the edge glow and the
        // adapter's accent are recoloured.
        EventBus.getDefault().removeStickyEvent(ClickTarget.class);

        if (ThemeColors.isCustomColorsEnabled()) {
            ListViewUtils.setEdgeEffectColor(drawerContent, ThemeColors.getPrimaryColor(getActivity()));
        }

        if (adapter != null) {
            adapter.updateAccentColor();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance, so the home button opens or closes the drawer before
        // any menu id is checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {

            case R.id.action_refresh: {
                if (AppLog.isLoggingReady()) {
                    AppLog.info(TAG, "Starting refresh with menu");
                }

                // The refresh result is ignored; the listener body is empty.
                RefreshManager.getInstance().startRefresh(getActivity(), new RefreshManager.RefreshListener() {
                    @Override
                    public void onRefreshFinished(boolean success) {

                    }
                }, RefreshRegistrationEvent.RefreshType.OTHER);

                return true;
            }

            case R.id.action_all_read: {
                // Once the box has been ticked on a yes, the confirmation is skipped.
                if (!preferences.getBoolean("MARK_AS_READ_REMEMBER", false)) {
                    final View view = View.inflate(getActivity(), R.layout.dialog_checkbox, null);
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    checkBox.setText(getString(R.string.remember));

                    new AlertDialog.Builder(getActivity(), ThemeColors.isDarkTheme(getActivity()) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                            .setIcon(ThemeColors.isDarkTheme(getActivity())
                                    ? R.drawable.ic_report_dark
                                    : R.drawable.ic_report)
                            .setTitle(R.string.mark_all_as_read)
                            .setMessage(R.string.mark_all_as_read_confirmation)
                            .setView(view)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preferences.edit().putBoolean("MARK_AS_READ_REMEMBER", checkBox.isChecked()).apply();
                                    ((MainActivity) getActivity()).refreshCurrent();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    ((MainActivity) getActivity()).refreshCurrent();
                }

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Registration is paired with onStop, so events, including sticky ones, only reach this
        // fragment while it is started.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
