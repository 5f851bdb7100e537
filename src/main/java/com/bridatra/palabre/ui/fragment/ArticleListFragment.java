/*
 * Shows one list of articles that ArticleListLoader loads into a SearchState, whose items give the
 * magazine cell of each position and whose counter holds the rows. onActivityCreated starts loader
 * 0, and reload restarts it. onLoadFinished builds the adapter on the first result and only feeds
 * it new items and rows after that. showState then sets the grid and switches between the list and
 * the empty view. Between onStart and onStop the fragment is on the EventBus, where refresh,
 * article-state and position events reload the list, update the adapter or scroll it. It also
 * places and fills the quick-action wheel at a touch point.
 */
package com.bridatra.palabre.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.ArticleStatesEvent;
import com.bridatra.palabre.core.event.PositionEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.data.SearchState;
import com.bridatra.palabre.loader.ArticleListLoader;
import com.bridatra.palabre.ui.adapter.ArticleListAdapter;
import com.bridatra.palabre.ui.views.WheelLayout;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One list of articles: a category or source page of the main screen ("category", "source",
 * "oldest_first"), the history ("history"), a search or keyword ("search") or the articles since a
 * time ("timelimit"). The read mode decides between unread, all and saved articles.
 */
public class ArticleListFragment extends Fragment implements LoaderManager.LoaderCallbacks<SearchState> {

    /**
     * A cell of the magazine grid: the card it is drawn with (mode, the view type) and the grid
     * columns it spans.
     */
    public enum SpanLayout {
        /**
         * Mode is the card kind and spanCount the grid columns it takes: POPULAR_5 is a popular
         * card spanning 5 columns, and LIST is a list row spanning 1.
         */
        VERTICAL(0, 1), VERTICAL_2(0, 2), VERTICAL_3(0, 3), VERTICAL_4(0, 4),
        SIMPLE(1, 2), SIMPLE_3(1, 3), SIMPLE_4(1, 4), SIMPLE_6(1, 6),
        POPULAR(2, 2), POPULAR_3(2, 3), POPULAR_4(2, 4), POPULAR_5(2, 5), POPULAR_6(2, 6),
        LIST(3, 1);

        private final int mode;
        private final int spanCount;

        SpanLayout(int mode, int spanCount) {
            this.mode = mode;
            this.spanCount = spanCount;
        }

        public int getMode() {
            return mode;
        }

        public int getSpanCount() {
            return spanCount;
        }
    }

    /**
     * Told when the list is scrolled to its end and away from it again.
     */
    public interface ScrollCallback {
        void onBottomReached();

        void onLeftBottom();
    }

    /**
     * These are applied only when onCreateView builds the view, so setSourceArgs must be called
     * before then to show.
     */
    private String emptyTitle;
    private String emptyDescription;
    private int emptyIcon;

    private RecyclerView list;
    private View emptyView;
    private WheelLayout wheel;
    private ArticleListAdapter adapter;
    private SearchState state;
    /**
     * Stays null when the host context does not implement ScrollCallback, and the scroll listener
     * then tells no one.
     */
    private ScrollCallback scrollCallback;
    /**
     * The last known at-end state, so the callback fires only when that state changes.
     */
    private boolean atBottom;

    public static ArticleListFragment newInstance() {
        return new ArticleListFragment();
    }

    /**
     * The title, text and icon shown when the list is empty (icon 0: none).
     */
    public void setSourceArgs(String title, String description, int icon) {
        emptyTitle = title;
        emptyDescription = description;
        emptyIcon = icon;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ScrollCallback) {
            scrollCallback = (ScrollCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article_list, container, false);
        list = (RecyclerView) rootView.findViewById(R.id.list);
        emptyView = rootView.findViewById(R.id.empty_view);
        wheel = (WheelLayout) rootView.findViewById(R.id.wheel);
        if (emptyTitle != null) {
            ((TextView) rootView.findViewById(R.id.empty_title)).setText(emptyTitle);
            ((TextView) rootView.findViewById(R.id.empty_description)).setText(emptyDescription);
        }
        // With icon 0 the layout's own empty icon stays.
        if (emptyIcon != 0) {
            ((ImageView) rootView.findViewById(R.id.empty_icon)).setImageResource(emptyIcon);
        }
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list cannot move further down, which
                // also holds for a list shorter than the screen.
                boolean bottom = !recyclerView.canScrollVertically(1);
                // Fires only on a change: scrolling onto the end calls onBottomReached once,
                // further scroll events at the end call nothing, and the first move up calls
                // onLeftBottom.
                if (scrollCallback != null && bottom != atBottom) {
                    if (bottom) {
                        scrollCallback.onBottomReached();
                    } else {
                        scrollCallback.onLeftBottom();
                    }
                }
                // Updated even without a callback, so the flag always matches the list.
                atBottom = bottom;
            }
        });
        if (adapter != null) {
            // A retained fragment gets a new view: the adapter keeps its cursor and flags.
            adapter.setActivity(getActivity());
            showState(state);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the id reload restarts; initLoader reuses a loader that already exists instead
        // of loading again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public Loader<SearchState> onCreateLoader(int id, Bundle bundle) {
        // Without arguments every key falls back to its default: category and timelimit -1,
        // strings null, flags false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Only a positive category id is passed, as text; -1 or 0 becomes null. The saved-only
        // flag is true when the stored read mode, 0 by default, equals the ordinal of
        // ArticleState.SAVED.
        long category = args.getLong("category", -1);
        int readMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PrefKeys.READ_MODE_KEY, 0);
        return new ArticleListLoader(getActivity(), category > 0 ? String.valueOf(category) : null, args.getString("source"),
                args.getString("search"), readMode == ArticleState.SAVED.ordinal(), args.getBoolean("history"), args.getLong("timelimit", -1));
    }

    @Override
    public void onLoadFinished(Loader<SearchState> loader, SearchState data) {
        // Kept so that a view made again in onCreateView can show the last result at once.
        state = data;
        // The adapter is built once, with the arguments, and keeps them; later loads only swap its
        // items and its rows.
        if (adapter == null) {
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            adapter = new ArticleListAdapter(getActivity(), data, Glide.with(this), this);
            // Same rule as the loader: only a positive category id is passed.
            adapter.setCategory(args.getLong("category", -1) > 0 ? String.valueOf(args.getLong("category")) : null);
            adapter.setSource(args.getString("source"));
            adapter.setSearch(args.getString("search"));
            adapter.setOldestFirst(args.getBoolean("oldest_first"));
        } else {
            // Items first, then the rows they describe.
            adapter.setItemTypes(data.items);
            adapter.setCursor2(data.counter);
        }
        showState(data);
    }

    private void showState(final SearchState data) {
        // Nothing to show before the view exists or before the first load has come back.
        if (list == null || data == null) {
            return;
        }
        // The display mode is read again on every call, so a changed preference applies on the
        // next load.
        ListViewType displayMode = ListViewType.fromPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        adapter.setDisplayMode(displayMode);
        final boolean magazine = displayMode == ListViewType.MAGAZINE;
        // In magazine mode the grid has data.position columns and each item spans its own count;
        // otherwise one column holds every row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), magazine ? data.position : 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An item with span count 3 in a 6-column grid fills half a row; positions past
                // the items list, and all rows outside magazine mode, take 1.
                return magazine && position < data.items.size() ? data.items.get(position).getSpanCount() : 1;
            }
        });
        list.setLayoutManager(layoutManager);
        // Only a different adapter is set, since setting an adapter again makes the list drop and
        // rebind every view.
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }
        // Emptiness follows the row count of the counter, not the size of the items list.
        boolean empty = data.counter.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<SearchState> loader) {
        // The adapter stops using the loader's old rows; a later onLoadFinished gives it new ones.
        if (adapter != null) {
            adapter.setCursor2(null);
        }
    }

    /**
     * Loads the list again, after a refresh, a change of read mode or a mark.
     */
    public void reload() {
        // The loader manager is used only while the fragment is attached; a call made earlier or
        // later does nothing.
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Marks every article of this list as read, then loads the list again.
     */
    public void markAllAsRead() {
        // There is nothing to mark before the first load.
        if (adapter == null) {
            return;
        }
        // Passing the item count marks every row. When marking is done, a sticky enabled refresh
        // event is posted, which this fragment's own handler turns into a reload, as do
        // subscribers that register later.
        adapter.markItemsAsRead(adapter.getItemCount(), true, new ArticleListAdapter.MarkReadCallback() {
            @Override
            public void onComplete() {
                RefreshRegistrationEvent event = new RefreshRegistrationEvent(RefreshRegistrationEvent.RefreshType.OTHER);
                event.setEnabled(true);
                EventBus.getDefault().postSticky(event);
            }
        });
    }

    /**
     * Asks before marking all as read, unless the "remember" box was ticked on a yes.
     */
    public void confirmMarkAllRead() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is written only from the yes button, so a no never stops the question from
        // being asked.
        if (preferences.getBoolean("MARK_AS_READ_REMEMBER", false)) {
            markAllAsRead();
            return;
        }
        View view = View.inflate(getActivity(), R.layout.dialog_checkbox, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(R.string.remember);
        boolean dark = ThemeColors.isDarkTheme(getActivity());
        // The dialog style follows the dark or light theme.
        new AlertDialog.Builder(getActivity(), dark ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.mark_all_as_read)
                .setMessage(R.string.mark_all_as_read_confirmation)
                .setView(view)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The box's state is stored on each yes, so a yes with the box unticked
                        // writes false.
                        preferences.edit().putBoolean("MARK_AS_READ_REMEMBER", checkBox.isChecked()).apply();
                        markAllAsRead();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    public WheelLayout getWheel() {
        return wheel;
    }

    /**
     * Shows the quick-action wheel centred on the screen point coords. Item indices are the
     * quick-action numbers: read, save, share, open the site.
     */
    public void showWheel(int[] coords, WheelLayout.ItemSelectedListener listener, boolean read, boolean saved) {
        // The items are rebuilt on each show so their labels and icons follow the article's
        // current read and saved state.
        wheel.getItems().clear();
        wheel.addItem(new WheelLayout.WheelItem(0, getActivity(), read ? R.string.mark_as_unread : R.string.mark_as_read,
                ViewUtils.createIconBitmap(getActivity(), read ? R.drawable.ic_wheel_unread : R.drawable.ic_wheel_read)));
        wheel.addItem(new WheelLayout.WheelItem(1, getActivity(), saved ? R.string.remove_from_saved : R.string.save_for_later,
                ViewUtils.createIconBitmap(getActivity(), saved ? R.drawable.ic_wheel_unsaved : R.drawable.ic_wheel_saved)));
        wheel.addItem(new WheelLayout.WheelItem(2, getActivity(), R.string.share,
                ViewUtils.createIconBitmap(getActivity(), R.drawable.ic_wheel_share)));
        wheel.addItem(new WheelLayout.WheelItem(3, getActivity(), R.string.open_website,
                ViewUtils.createIconBitmap(getActivity(), R.drawable.ic_wheel_open)));
        wheel.clearSelection();
        wheel.setOnItemSelectedListerner(listener);
        // The margins put the wheel's centre on the touch point within the parent. Touch (500,
        // 900), parent at (0, 200) and size 400 give leftMargin 300 and topMargin 500.
        int size = wheel.getCalculatedSize();
        int[] origin = new int[2];
        ((View) wheel.getParent()).getLocationOnScreen(origin);
        // The cast needs the wheel to sit in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wheel.getLayoutParams();
        params.leftMargin = coords[0] - origin[0] - size / 2;
        params.topMargin = coords[1] - origin[1] - size / 2;
        wheel.setLayoutParams(params);
        wheel.setVisibility(View.VISIBLE);
    }

    public void hideWheel() {
        wheel.setVisibility(View.GONE);
        // The selection is cleared so a later showWheel starts with none.
        wheel.clearSelection();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(RefreshRegistrationEvent event) {
        // A sticky event is also delivered at each register in onStart, so while it stays posted
        // every start reloads.
        if (event.isEnabled()) {
            reload();
        }
    }

    /**
     * The reader hands back what it marked read or saved, and where it stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ArticleStatesEvent event) {
        // Removed first so the states are applied once and not delivered again at the next
        // onStart; if there is no adapter yet they are dropped.
        EventBus.getDefault().removeStickyEvent(event);
        if (adapter != null) {
            adapter.setReadState(event.getSavedStates(), event.getReadStates());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(PositionEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // A negative position is ignored, and so is an event that comes before the view exists.
        if (list != null && event.getPosition() >= 0) {
            list.scrollToPosition(event.getPosition());
        }
    }
}
