/*
 * Adapts a cursor of article rows to a RecyclerView, inflating one of five row layouts per item
 * and binding title, summary, source, age, saved badge and an image loaded through Glide. Each
 * bind wires click, long-press, corner and option-menu listeners that open the article, toggle
 * read or saved state, share it, or run a quick action chosen from preferences or from a wheel
 * menu. Read and saved changes are written to the content provider and mirrored at once in the
 * readFlags and savedFlags maps, which bindCursor prefers over cursor columns. Read marks are also
 * collected in articlesById, posted as a sticky FeedsLoadedEvent and passed through MarkReadTask,
 * and recorded in ReadOutboxStore when a current extension is set. Menu and quick actions first
 * store their target row in the selected* fields, which markAsRead, markAsUnread, the mark-above
 * and mark-below paths and setSavedForLater's refresh then read.
 */
package com.bridatra.palabre.ui.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.ArticlesDeletedEvent;
import com.bridatra.palabre.core.event.FeedsLoadedEvent;
import com.bridatra.palabre.core.event.ViewStateEvent;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.data.Article2;
import com.bridatra.palabre.data.SearchState;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.article.ArticleUpdateBuilder;
import com.bridatra.palabre.ui.MarkReadTask;
import com.bridatra.palabre.ui.activity.ArticleActivity;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.ui.views.FontCache;
import com.bridatra.palabre.ui.views.FontFamily;
import com.bridatra.palabre.ui.views.FontTextView;
import com.bridatra.palabre.ui.views.QuickActionPopup;
import com.bridatra.palabre.ui.views.SourceView;
import com.bridatra.palabre.ui.views.WheelLayout;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.BrowserLauncher;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ImageUtils;
import com.bridatra.palabre.util.ShareIntents;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.TimeFormatter;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ArticleListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> implements PopupMenu.OnMenuItemClickListener, ListPreloader.PreloadModelProvider<ArticleCursor>, ListPreloader.PreloadSizeProvider<ArticleCursor> {

    /**
     * Tag passed to AppLog and Log for every message this adapter writes.
     */
    private final static String logTag = "e";
    /**
     * Read once from the SHOW_IMAGES preference in the constructor, so a later change affects only
     * adapters created afterwards; when false, bindCursor hides every image and shows the summary
     * in its place.
     */
    private final boolean showImages;
    /**
     * Title color for rows that are read and not saved, resolved in the constructor from the light
     * or dark theme resource.
     */
    private final int readTextColor;
    /**
     * Forwarded to ArticleActivity; it also decides which ReadOutboxStore call the mark-above and
     * mark-below paths make.
     */
    private boolean oldestFirst;
    private RequestManager requestManager;
    private final ArticleListFragment fragment;
    /**
     * Absolute path of the app's external files directory, or null when ImageUtils returns none;
     * handed to ImageUtils.getCachedImageUri when looking for a local copy of a row image.
     */
    private String cacheDirectory;
    /**
     * category and source, together with search, describe the current list filter. They are
     * forwarded to ArticleActivity, and an empty or set value chooses between markReadBelow,
     * addReadMark and addRemovedMark when a date-based read mark is recorded.
     */
    private String category;
    private String source;
    /**
     * Drives the holder choice: MAGAZINE uses a per-position layout from itemTypes, while LIST and
     * LIST_BIG pick the list holders in onCreateViewHolder.
     */
    private ListViewType displayMode;
    private final SharedPreferences prefs;
    /**
     * Layout kinds indexed by adapter position. In magazine mode it needs an entry for every
     * position; in other modes only the first entry is read.
     */
    private ArrayList<ArticleListFragment.SpanLayout> itemTypes;
    private String search;
    private Activity activity;
    /**
     * Target of the latest popup menu, quick action or long press: the row id, then the titleId,
     * the date value taken from getSourceId, and the adapter position. markAsRead, markAsUnread,
     * onMenuItemClick and setSavedForLater's refresh read these fields instead of taking
     * parameters, so the fields must be set before those calls.
     */
    private long selectedId;
    private String selectedTitle;
    private long selectedDate;
    /**
     * Multiplier for title and description text size, set by setTextScale and applied only when a
     * view holder is constructed, so existing holders keep their size.
     */
    private float textScale;
    private int selectedPosition;
    private final int textColor;
    private boolean useCustomFont;
    /**
     * True on tablets; bindCursor then shows the summary even when the row also shows an image.
     */
    private final Boolean showDescription;
    /**
     * Rows marked read in this session, keyed by row id. It is refreshed from the sticky
     * FeedsLoadedEvent, reposted after each change and replaced by the result of MarkReadTask. Its
     * keys are what stop or skip rows in the backward walk of markItemsAsRead.
     */
    private Map<Long, Article2> articlesById = new HashMap<>();
    /**
     * Local overrides of the read and saved columns, keyed by row id. bindCursor uses an entry
     * when one exists instead of the cursor value, so a change is shown before the cursor is
     * reloaded. setReadState replaces both maps with the caller's instances.
     */
    private Map<Long, Boolean> readFlags = new HashMap<>();
    private Map<Long, Boolean> savedFlags = new HashMap<>();
    /**
     * Written only by markItemsAsRead, with the position passed to it.
     */
    private int lastMarkedPosition = 0;
    /**
     * Raw screen coordinates of the last touch on a row, kept so the wheel menu can open where the
     * finger is.
     */
    private PointF touchPoint = new PointF();
    /**
     * Option button of the row whose popup menu was opened last; showSavedShortcutHint anchors its
     * snackbar here, so it is null until a menu has been shown.
     */
    private View optionsAnchor;

    /**
     * The SearchState supplies both the cursor (counter) handed to the base adapter and the layout
     * list; the fragment gives access to the wheel menu.
     */
    public ArticleListAdapter(Activity activity, SearchState state, RequestManager requestManager, ArticleListFragment fragment) {
        super(state.counter);
        this.activity = activity;
        itemTypes = state.items;
        this.fragment = fragment;
        AppLog.debug(logTag, "Recycler cursor count: " + state.counter.getCount());
        this.requestManager = requestManager;

        // When no external files directory exists, cacheDirectory stays null and is still passed
        // to ImageUtils.getCachedImageUri.
        File externalFilesDir = ImageUtils.getExternalFilesDir(activity);
        if (externalFilesDir != null) {
            cacheDirectory = externalFilesDir.getAbsolutePath();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        showImages = prefs.getBoolean("SHOW_IMAGES", true);
        // Preference values "1" and "2" enlarge list text; any other value, including the default
        // "0", keeps scale 1.
        setTextScale(prefs.getString("LIST_VIEW_FONT_SIZE", "0"));
        useCustomFont = prefs.getBoolean(PrefKeys.LIST_FONT_SERIF_KEY, false);


        // Light-theme colors are the default and both are swapped together for the dark theme, so
        // read and unread titles always come from the same theme.
        int textColorId = R.color.text_black;
        int readTextColorId = R.color.text_read;
        if (ThemeColors.isDarkTheme(activity)) {
            textColorId = R.color.text_black_dark;
            readTextColorId = R.color.text_read_dark;
        }
        textColor = activity.getResources().getColor(textColorId);
        readTextColor = activity.getResources().getColor(readTextColorId);

        showDescription = ViewUtils.isTablet(activity);
    }

    /**
     * Builds, without running, the action for one quick-action code. Codes: 0 toggles read, 1
     * toggles saved, 2 shares, 3 opens the link, 4 to 7 each send the link through a ShareIntents
     * intent, 8 opens the wheel menu, and any other code shows a plain snackbar. Row values arrive
     * as parameters because the holder is reused for other rows; rowView, label and icon form the
     * row's confirmation banner.
     */
    private Runnable createQuickAction(View anchorView, final int quickAction, final long id, final boolean wasRead, final boolean isSaved, final long date,
            final String titleId, final int position, final String title, final String url, final View rowView, final TextView label, final ImageView icon,
            final boolean useTouchPoint) {

        switch (quickAction) {
            case 1:
                return new Runnable() {
                    @Override
                    public void run() {
                        // Toggle actions store their target in the selected fields first, because
                        // markAsRead, markAsUnread and the refresh in setSavedForLater read those
                        // fields rather than the captured values.
                        selectedId = id;
                        selectedDate = date;
                        selectedTitle = titleId;
                        selectedPosition = position;

                        // The banner names the new state: a row that was saved reports it is now
                        // unsaved.
                        if (isSaved) {
                            label.setText(activity.getString(R.string.marked_as_unsaved));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_unsaved));
                        } else {
                            label.setText(activity.getString(R.string.marked_as_saved));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_saved));
                        }

                        // The saved toggle is deferred until the banner has faded out, about 800
                        // ms in flashAndHide, and it reads selectedId when the animation ends.
                        flashAndHide(rowView, new Runnable() {
                            @Override
                            public void run() {
                                setSavedForLater(!isSaved, selectedId);
                            }
                        });
                    }
                };
            case 0:
                return new Runnable() {
                    @Override
                    public void run() {
                        selectedId = id;
                        selectedDate = date;
                        selectedTitle = titleId;
                        selectedPosition = position;

                        // wasRead is the read value shown at bind time, override first and then
                        // cursor, so the action flips what the user saw on screen.
                        if (wasRead) {
                            label.setText(activity.getString(R.string.marked_as_unread));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_unread));
                        } else {
                            label.setText(activity.getString(R.string.marked_as_read));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_read));
                        }
                        // As with saving, the database update waits for the banner animation; each
                        // call gets a fresh builder.
                        flashAndHide(rowView, new Runnable() {
                            @Override
                            public void run() {
                                if (wasRead) {
                                    markAsUnread(new ArticleUpdateBuilder());
                                } else {
                                    markAsRead(new ArticleUpdateBuilder());
                                }
                            }
                        });
                    }
                };
            // Wheel menu: opened at the finger when the action comes from a row long press,
            // otherwise at the anchor's window location. While it is open, the anchor's touches
            // are forwarded to the popup so a drag moves the selection.
            case 8:
                return new Runnable() {
                    @Override
                    public void run() {
                        // Created before the wheel is shown so the touch listener installed below
                        // can forward events to it.
                        final QuickActionPopup popup = new QuickActionPopup(anchorView, true, fragment.getWheel());
                        int[] viewCoords = new int[2];
                        // touchPoint holds raw screen coordinates while getLocationInWindow gives
                        // window coordinates; either pair is passed to showWheel unchanged.
                        if (useTouchPoint) {
                            viewCoords[0] = (int) touchPoint.x;
                            viewCoords[1] = (int) touchPoint.y;
                        } else {
                            anchorView.getLocationInWindow(viewCoords);
                        }

                        fragment.showWheel(viewCoords, new WheelLayout.ItemSelectedListener() {
                            @Override
                            public void onItemSelected(WheelLayout.WheelItem item) {
                                // Removing the forwarding listener and feeding the anchor a
                                // synthetic ACTION_CANCEL ends the press gesture that opened the
                                // wheel, so the anchor drops its pressed state; the event is
                                // recycled right after use.
                                anchorView.setOnTouchListener(null);
                                MotionEvent dummy = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                                anchorView.onTouchEvent(dummy);
                                dummy.recycle();
                                fragment.getWheel().requestFocus();
                                fragment.hideWheel();
                                // A null item means nothing was chosen, and the row is rebound to
                                // restore its normal look. Otherwise the chosen item's index runs
                                // as a quick-action code with the same captured row values and
                                // touch-point setting.
                                if (item == null) {
                                    notifyItemChanged(position);
                                } else {
                                    createQuickAction(anchorView, item.getIndex(), id, wasRead, isSaved, date, titleId, position, title, url, rowView, label, icon, useTouchPoint).run();
                                }

                                // Reinstalls a long-click listener that reopens this same action
                                // with the same captured values, replacing the anchor's previous
                                // long-click handler.
                                anchorView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        createQuickAction(anchorView, quickAction, id, wasRead, isSaved, date, titleId, position, title, url, rowView, label, icon, useTouchPoint).run();
                                        return true;
                                    }
                                });
                            }
                        }, wasRead, isSaved);

                        // the menu is displayed, pass touch events to the popup for the scroll
                        anchorView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // The popup's result decides whether the event is consumed.
                                return popup.onTouch(v, event);
                            }
                        });
                    }
                };
            // Share: starts a chooser for a plain-text ACTION_SEND built from the share_with_text
            // string with title and url, then flashes the banner with no follow-up action.
            case 2:
                return new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTracker.trackEvent(activity, "Articles", "Share Article", "From Quick Actions");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_with_text, title, url));
                        intent.setType("text/plain");
                        Intent i = Intent.createChooser(intent, activity.getString(R.string.share_with));
                        activity.startActivity(i);

                        label.setText(activity.getString(R.string.shared));
                        icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_share));
                        flashAndHide(rowView, null);
                    }
                };
            // Open link: marks the row read through markAsRead before leaving, which is why the
            // selected fields are set just above.
            case 3:
                return new Runnable() {
                    @Override
                    public void run() {
                        selectedId = id;
                        selectedDate = date;
                        selectedTitle = titleId;
                        selectedPosition = position;
                        // Mark the article as read
                        markAsRead(new ArticleUpdateBuilder());

                        // Read at tap time, so a changed browser setting applies at once;
                        // USE_INTEGRATED_BROWSER defaults to true and chooses BrowserLauncher over
                        // an external ACTION_VIEW intent.
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        if (prefs.getBoolean("USE_INTEGRATED_BROWSER", true)) {
                            AnalyticsTracker.trackEvent(activity, "Articles", "Visit Website", "Integrated Browser");
                            BrowserLauncher.openUrl(activity, url, title, "");
                        } else {
                            AnalyticsTracker.trackEvent(activity, "Articles", "Visit Website", "External Browser");
                            Intent g = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(g);
                        }
                    }
                };
            // Codes 4 to 7 each call one save method. The banner appears only when that call
            // returns normally; any exception from building or starting the intent is logged and
            // the row is left as it was.
            case 4:
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveToInstapaper(url);
                            label.setText(activity.getString(R.string.sent_to_instapaper));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_instapaper));
                            flashAndHide(rowView, null);
                        } catch (Exception e1) {
                            AppLog.errorWithThrowable(logTag, e1.getMessage(), e1);
                        }
                    }
                };
            case 5:
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveToPocket(url);
                            label.setText(activity.getString(R.string.sent_to_pocket));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_pocket));
                            flashAndHide(rowView, null);
                        } catch (Exception e1) {
                            AppLog.errorWithThrowable(logTag, e1.getMessage(), e1);
                        }
                    }
                };
            case 6:
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveToEvernote(url, title);
                            label.setText(activity.getString(R.string.sent_to_evernote));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_evernote));
                            flashAndHide(rowView, null);
                        } catch (Exception e1) {
                            AppLog.errorWithThrowable(logTag, e1.getMessage(), e1);
                        }
                    }
                };
            case 7:
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveToOneNote(url, title);
                            label.setText(activity.getString(R.string.sent_to_one_note));
                            icon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wheel_onenote));
                            flashAndHide(rowView, null);
                        } catch (Exception e1) {
                            AppLog.errorWithThrowable(logTag, e1.getMessage(), e1);
                        }
                    }
                };
            // Codes outside 0 to 8, including any stored preference value beyond that range, only
            // show a snackbar over the content view.
            default:
                return new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(activity.findViewById(android.R.id.content), "long tap", Snackbar.LENGTH_LONG).show();
                    }
                };
        }
    }

    /**
     * Reads the action code for one corner gesture from a string preference, defaulting to "0",
     * the read toggle, and never uses the touch point. A stored value that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    private Runnable createQuickActionFromPrefs(View anchorView, final String prefQuickAction, final long id, final boolean wasRead, final boolean isSaved, final long date,
            final String titleId, final int position, final String title, final String url, final View rowView, final TextView label, final ImageView icon) {

        int quickAction = Integer.parseInt(prefs.getString(prefQuickAction, "0"));
        return createQuickAction(anchorView, quickAction, id, wasRead, isSaved, date, titleId, position, title, url, rowView, label, icon, false);
    }

    /**
     * Glide preload hook: a real row loads its image URL, and the null sentinel from
     * getPreloadItems loads the bundled placeholder drawable instead.
     */
    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(ArticleCursor article) {
        if (article != null) {
            return requestManager.load(article.getImage());
        } else {
            return requestManager.load(Integer.valueOf(R.drawable.logo_grey_alpha));
        }
    }

    /**
     * Returns the shared cursor itself moved to the position, not a separate row object, so the
     * image URL comes from whatever row the cursor points at when Glide reads it. Positions past
     * the end yield a single null, which getPreloadRequestBuilder maps to the placeholder.
     */
    @Override
    public List<ArticleCursor> getPreloadItems(int position) {
        if (position < getCursor().getCount()) {
            getCursor().moveToPosition(position);
            return Collections.singletonList((ArticleCursor) getCursor());
        }
        return Collections.singletonList(null);
    }

    /**
     * Called by markItemsAsRead after its background batch update; onComplete runs on that
     * background thread, not on the main thread.
     */
    public interface MarkReadCallback {
        void onComplete();
    }

    /**
     * Shows the saved-shortcut snackbar once: SAVED_SHORTCUT_LEARNT is stored before showing, so
     * later calls do nothing. It relies on optionsAnchor, which menuListener sets before the menu
     * that leads here appears.
     */
    public void showSavedShortcutHint() {
        if (!prefs.getBoolean("SAVED_SHORTCUT_LEARNT", false)) {
            prefs.edit().putBoolean("SAVED_SHORTCUT_LEARNT", true).apply();

            Snackbar.make(optionsAnchor, R.string.saved_shortcut, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Marks unread rows read, starting at position and walking toward the top of the cursor. With
     * markBelow the walk covers every row from position up to row 0 and skips rows already in
     * articlesById; without it the walk starts one row above position and stops at the first row
     * already in articlesById. Collected rows go into readFlags and articlesById at once, while
     * the database batch runs on a new thread and the range refresh is posted to the main thread.
     */
    public void markItemsAsRead(final int position, final boolean markBelow, final MarkReadCallback callback) {

        int startPosition = position;
        // Starts from the shared sticky map, so rows marked elsewhere are already known and are
        // not collected again.
        FeedsLoadedEvent event = EventBus.getDefault().getStickyEvent(FeedsLoadedEvent.class);
        if (event != null) {
            articlesById = event.getFeeds();
        }

        // Collected rows: each holds the row id, the string id stored in url and the getSourceId
        // value stored in timestamp.
        final List<Article2> articles = new ArrayList<>();
        // Walks the adapter's own cursor, so this moves the position that binding and preloading
        // also use.
        final ArticleCursor cursor = (ArticleCursor) getCursor();
        if (cursor != null && !cursor.isClosed()) {
            // Positions beyond the end clamp to the last row; if the cursor rejects moveToLast,
            // nothing is marked and the callback never runs.
            if (position >= cursor.getCount()) {
                try {
                    //moving to the last item
                    cursor.moveToLast();
                } catch (IllegalStateException ise) {
                    return;
                }
            } else {
                cursor.moveToPosition(position);
            }

            try {
                // In this branch the body runs before moveToPrevious, so the row at position
                // itself is included.
                if (markBelow) {
                    // starts with the current item and walks back to the first one
                    boolean hasPrevious = true;
                    while (hasPrevious) {
                        startPosition--;
                        // Rows already in articlesById are skipped but the walk goes on; of the
                        // rest, only unread rows are collected.
                        if (!articlesById.keySet().contains(cursor.getId())) {
                            Article2 article = new Article2();

                            if (!cursor.isRead()) {
                                article.url = cursor.getFeedlyId();
                                article.rowId = cursor.getId();
                                readFlags.put(article.rowId, true);
                                article.timestamp = cursor.getSourceId();

                                //Do not update the date if it's already been marked as read
                                if (!articlesById.containsKey(cursor.getId())) {
                                    articlesById.put(cursor.getId(), article);
                                }

                                articles.add(article);
                            }
                        }
                        // The loop ends once moveToPrevious fails at row 0.
                        hasPrevious = cursor.moveToPrevious();
                    }
                } else {
                    //Iterate back through the list until an already marked item is found
                    while (cursor.moveToPrevious() && !articlesById.keySet().contains(cursor.getId())) {
                        // Example: position 5, rows 4 and 3 not in articlesById, row 2 already in
                        // it. The loop visits rows 4 and 3, startPosition ends at 3, count becomes
                        // 2 and notifyItemRangeChanged(3, 2) refreshes rows 3 and 4. The row at
                        // position is not visited in this branch.
                        startPosition--;

                        Article2 article = new Article2();

                        if (!cursor.isRead()) {
                            article.url = cursor.getFeedlyId();
                            article.rowId = cursor.getId();
                            readFlags.put(article.rowId, true);
                            article.timestamp = cursor.getSourceId();

                            //Do not update the date if it's already been marked as read
                            if (!articlesById.containsKey(cursor.getId())) {
                                articlesById.put(cursor.getId(), article);
                            }

                            articles.add(article);
                        }
                    }
                }
                // When the walk completes, the cursor is left on its first row; the date read
                // further down comes from that row.
                cursor.moveToFirst();

            } catch (NullPointerException | IllegalStateException e) {
            }

            // A NullPointerException or IllegalStateException during the walk is swallowed, and
            // whatever was collected before it is still marked.
            final int startMarkPos = startPosition;

            //If marking below the range should be marked as read
            if (markBelow && PalabreApplication.hasCurrentExtension()) {
                // Only the markBelow case records one date-based mark for the whole range, chosen
                // by the filter: no source and no category gives markReadBelow, a category gives
                // addReadMark for it, a source gives addRemovedMark for it. A date of 0 records
                // nothing. Per-article marks for the other case are added in the background task.
                long date = cursor.getDate().getTime();
                if (date != 0) {
                    if (TextUtils.isEmpty(source)) {
                        if (TextUtils.isEmpty(category)) {
                            ReadOutboxStore.getInstance(activity).markReadBelow(PalabreApplication.getCurrentExtension(), date);
                        } else {
                            ReadOutboxStore.getInstance(activity).addReadMark(PalabreApplication.getCurrentExtension(), category, date);
                        }
                    } else {
                        ReadOutboxStore.getInstance(activity).addRemovedMark(PalabreApplication.getCurrentExtension(), source, date);
                    }
                }
            }

            // Publishes the updated map before MarkReadTask runs, so subscribers see the new marks
            // at once.
            EventBus.getDefault().postSticky(new FeedsLoadedEvent(articlesById));

            // FutureTask.run executes MarkReadTask on the calling thread, so get returns
            // immediately and the map is replaced synchronously; on failure the stack trace is
            // printed and the previous map is kept.
            FutureTask<Map<Long, Article2>> task = new FutureTask<>(new MarkReadTask(articlesById));
            task.run();
            try {
                articlesById = task.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }

            lastMarkedPosition = position;
            // count is the number of rows the walk moved over, so the refreshed range ends just
            // before position.
            final int count = position - startMarkPos;
            final Runnable doBulkUpdate = new Runnable() {
                @Override
                public void run() {
                    // Runs on a plain background thread: one update per collected row, applied as
                    // a single batch to the provider authority. A failing batch is ignored, and
                    // the local flags already set stay as they are.
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    for (Article2 feed : articles) {
                        // Only the non-below case records each article's string id in the outbox,
                        // since the below case recorded one date mark instead; rows whose id is
                        // empty are skipped.
                        if (!markBelow) {
                            if ((!TextUtils.isEmpty(feed.url)) && PalabreApplication.hasCurrentExtension()) {
                                //Record the mark read
                                ReadOutboxStore.getInstance(activity).addReadArticle(PalabreApplication.getCurrentExtension(), feed.url);
                            }
                        }

                        ops.add(ContentProviderOperation.newUpdate(ArticleColumns.getContentUri())
                                .withSelection("_id=?", new String[] { String.valueOf(feed.rowId) })
                                .withValue("read", true).build());
                    }

                    try {
                        activity.getContentResolver().applyBatch(PalabreContentProvider.authority, ops);
                    } catch (RemoteException | OperationApplicationException ignored) {
                    }
                    // Adapter change notifications belong on the main thread, so the refresh is
                    // posted to the main looper rather than run on this worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemRangeChanged(startMarkPos, count);
                        }
                    });

                    AppLog.info(logTag, "Marked items as read");
                    // The callback runs after the batch and after the refresh has been posted,
                    // possibly before the refresh itself has run.
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            };
            //Do the bulk update in background
            new Thread(doBulkUpdate).start();
        }
    }

    /**
     * Only sets the local override; the row shows as read on its next bind, and nothing is written
     * to the database here.
     */
    public void markRead(long id) {
        readFlags.put(id, true);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Swaps the cursor through the base adapter's changeCursor.
     */
    public void setCursor2(Cursor cursor) {
        changeCursor(cursor);
    }

    /**
     * Binds one row. Read and saved come from the override maps when they hold the id, otherwise
     * from the cursor. These, together with the id, position and link, are captured in fresh
     * listeners on every bind because holders are reused across rows.
     */
    @Override
    public void bindCursor(final RecyclerView.ViewHolder holder, Cursor cursor) {
        final ArticleCursor article = (ArticleCursor) cursor;
        final long id = article.getId();
        final long date = article.getSourceId();
        final String titleId = article.getFeedlyId();
        final String url = article.getLinkUrl();
        final String title = article.getTitle();
        final String sourceTitle = article.getSourceTitle();
        final boolean isRead = article.isRead();
        // The cursor row's position, used for notifyItemChanged and passed to ArticleActivity.
        final int position = article.getPosition();
        final boolean saved = savedFlags.containsKey(id) ? savedFlags.get(id) : article.isSaved();
        final boolean read = readFlags.containsKey(id) ? readFlags.get(id) : article.isRead();

        final ArticleViewHolder articleHolder = (ArticleViewHolder) holder;

        // The touch point is required to open the wheel menu:
        // set a onTouchListener, but retrieve the info and send it to the long tap listener
        articleHolder.mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch is not consumed and the click and long-click
                // listeners still fire; only the coordinates are kept, for the wheel.
                touchPoint.set(event.getRawX(), event.getRawY());
                return false;
            }
        });

        View.OnLongClickListener rowLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When PalabreApplication.areAdsEnabled() is true, a long press toggles saved
                // directly; otherwise it runs the QA_MAIN_LONG action, default "8", the wheel,
                // placed at the touch point.
                if (PalabreApplication.areAdsEnabled()) {
                    AnalyticsTracker.trackEvent(activity, "Articles", "Save For Later", "From Long Press");
                    selectedPosition = position;
                    setSavedForLater(!saved, id);

                } else {
                    int quickAction = Integer.parseInt(prefs.getString("QA_MAIN_LONG", "8"));
                    createQuickAction(v, quickAction, id, read, saved, date, titleId, position, title, url, ((ArticleViewHolder) holder).quickContainer,
                            ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon, true).run();
                }
                return true;
            }
        };

        // Tap on the row body: with DEFAULT_OPEN_IN_BROWSER it goes to a browser and marks the row
        // read here; otherwise it opens ArticleActivity.
        View.OnClickListener openClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                if (prefs.getBoolean("DEFAULT_OPEN_IN_BROWSER", false)) {
                    if (prefs.getBoolean("USE_INTEGRATED_BROWSER", true)) {
                        AnalyticsTracker.trackEvent(activity, "Articles", "Open Article", "Integrated Browser");
                        BrowserLauncher.openUrl(activity, url, title, sourceTitle);
                    } else {
                        AnalyticsTracker.trackEvent(activity, "Articles", "Open Article", "External Browser");
                        // A null url becomes an empty Uri instead of throwing; surrounding
                        // whitespace is trimmed before parsing.
                        Intent g = new Intent(Intent.ACTION_VIEW, Uri.parse(url != null ? url.trim() : ""));
                        activity.startActivity(g);

                    }
                    AppLog.info(logTag, "Marked as read by opening article");

                    ArticleUpdateBuilder builder = new ArticleUpdateBuilder();
                    builder.setRead(true);
                    // isRead is the cursor column, not the override, so a row already read in the
                    // database is not written again; notifyItemChanged still runs in both cases.
                    if (!isRead) {
                        activity.getContentResolver().update(ArticleColumns.getContentUri(), builder.getValues(), "_id = ?", new String[] { String.valueOf(id) });

                        readFlags.put(id, true);
                        if (!TextUtils.isEmpty(titleId) && PalabreApplication.hasCurrentExtension()) {
                            ReadOutboxStore.getInstance(activity).addReadArticle(PalabreApplication.getCurrentExtension(), titleId);
                        }
                    }

                    notifyItemChanged(position);

                } else {
                    AnalyticsTracker.trackEvent(activity, "Articles", "Open Article", "In App");
                    // The sticky ViewStateEvent carries the cursor, the display mode and both
                    // override maps to the next screen.
                    EventBus.getDefault().postSticky(new ViewStateEvent(article, displayMode, readFlags, savedFlags));
                    EventBus.getDefault().post(new ArticlesDeletedEvent());

                    // The extras carry the filter (category, source, search), the sort order, the
                    // screen orientation, the row position and the row id.
                    Intent i = new Intent(activity, ArticleActivity.class);
                    i.putExtra("com.bridatra.palabre.transition.orientation", activity.getResources().getConfiguration().orientation)
                            .putExtra("com.bridatra.palabre.transition.category", category)
                            .putExtra("com.bridatra.palabre.transition.source", source)
                            .putExtra("com.bridatra.palabre.transition.search", search)
                            .putExtra("com.bridatra.palabre.transition.position", position)
                            .putExtra("com.bridatra.palabre.transition.oldestFirst", oldestFirst)
                            .putExtra("com.bridatra.palabre.transition.id", id);

                    activity.startActivity(i);
                    // Replaces the default transition with a slide-up for the new screen and no
                    // change for this one.
                    activity.overridePendingTransition(R.anim.slide_in_up, R.anim.no_change);

                }

            }
        };

        // Builds the row's popup menu. Each toggle pair keeps only the entry that applies: a saved
        // row offers removal, an unsaved one saving; a read row offers mark unread, an unread one
        // mark read.
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsAnchor = ((ArticleViewHolder) holder).optionButton;
                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.inflate(R.menu.article_actions);
                if (saved) {
                    popupMenu.getMenu().removeItem(R.id.menu_saved_for_later);
                } else {
                    popupMenu.getMenu().removeItem(R.id.menu_remove_from_saved);
                }
                if (!read) {
                    popupMenu.getMenu().removeItem(R.id.menu_mark_as_unread);
                } else {
                    popupMenu.getMenu().removeItem(R.id.menu_mark_as_read);
                }
                popupMenu.show();
                // The selected fields are set here, before any choice is made, because
                // onMenuItemClick receives only the MenuItem and reads its target from them.
                selectedId = id;
                selectedDate = date;
                selectedTitle = titleId;
                selectedPosition = position;

                // The adapter itself is the listener, so every row's menu goes through
                // onMenuItemClick.
                popupMenu.setOnMenuItemClickListener(ArticleListAdapter.this);
            }
        };

        //If long press actions enabled use them
        if (prefs.getBoolean("ENABLE_LONG_QUICK_ACTIONS", false)) {
            // Each corner's long press runs the action stored under its own QA_*_LONG key.
            articleHolder.quickBottomLeft.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    createQuickActionFromPrefs(v, "QA_BOTTOM_LEFT_LONG", id, read, saved, date, titleId, position, title, url,
                            ((ArticleViewHolder) holder).quickContainer, ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                    return true;
                }
            });

            articleHolder.quickBottomRight.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    createQuickActionFromPrefs(v, "QA_BOTTOM_RIGHT_LONG", id, read, saved, date, titleId, position, title, url, ((ArticleViewHolder) holder).quickContainer,
                            ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                    return true;
                }
            });

            articleHolder.quickTopLeft.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    createQuickActionFromPrefs(v, "QA_TOP_LEFT_LONG", id, read, saved, date, titleId, position, title, url,
                            ((ArticleViewHolder) holder).quickContainer, ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                    return true;
                }
            });

            articleHolder.quickTopRight.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    createQuickActionFromPrefs(v, "QA_TOP_RIGHT_LONG", id, read, saved, date, titleId, position, title, url,
                            ((ArticleViewHolder) holder).quickContainer, ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                    return true;
                }
            });

            // In long-quick-action mode a plain tap on the bottom-right corner opens the option
            // menu.
            articleHolder.quickBottomRight.setOnClickListener(menuListener);
        }

        // Simple quick actions give three corners a tap action from their QA_*_SIMPLE keys;
        // without them, those corners open the article like the row body. The bottom-right tap is
        // set only in the long mode above.
        if (prefs.getBoolean("ENABLE_SIMPLE_QUICK_ACTIONS", false)) {
            articleHolder.quickBottomLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    createQuickActionFromPrefs(v, "QA_BOTTOM_LEFT_SIMPLE", id, read, saved, date, titleId, position, title, url,
                            ((ArticleViewHolder) holder).quickContainer, ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                }
            });

            articleHolder.quickTopRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    createQuickActionFromPrefs(v, "QA_TOP_RIGHT_SIMPLE", id, read, saved, date, titleId, position, title, url,
                            ((ArticleViewHolder) holder).quickContainer, ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                }
            });
            articleHolder.quickTopLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    createQuickActionFromPrefs(v, "QA_TOP_LEFT_SIMPLE", id, read, saved, date, titleId, position, title, url,
                            ((ArticleViewHolder) holder).quickContainer, ((ArticleViewHolder) holder).quickText, ((ArticleViewHolder) holder).quickIcon).run();
                }
            });
        } else {
            articleHolder.quickBottomLeft.setOnClickListener(openClick);
            articleHolder.quickTopLeft.setOnClickListener(openClick);
            articleHolder.quickTopRight.setOnClickListener(openClick);
        }

        // The option button and row body listeners are rebound on every bind, whatever the
        // quick-action settings.
        articleHolder.optionButton.setOnClickListener(menuListener);

        articleHolder.mainContainer.setOnClickListener(openClick);

        articleHolder.mainContainer.setOnLongClickListener(rowLongClick);
        // The saved badge follows the effective saved state, override first.
        if (saved) {
            articleHolder.savedIcon.setVisibility(View.VISIBLE);
        } else {
            articleHolder.savedIcon.setVisibility(View.GONE);
        }

        // With custom colors on, the badge is tinted with the primary color; otherwise it keeps
        // the tint from its layout.
        if (ThemeColors.isCustomColorsEnabled()) {
            articleHolder.savedIcon.setColorFilter(ThemeColors.getPrimaryColor(activity));
        }

        // The image is skipped when images are off, the URL is null or empty, or it contains "gif"
        // anywhere, and the summary takes its place. For example, a URL ending in ".gif" lands in
        // this branch.
        if (!showImages || article.getImage() == null || TextUtils.isEmpty(article.getImage()) || article.getImage().contains("gif")) {
            articleHolder.image.setVisibility(View.GONE);

            articleHolder.description.setText(article.getSummary());
            articleHolder.description.setVisibility(View.VISIBLE);
        } else {
            articleHolder.image.setVisibility(View.VISIBLE);
            articleHolder.description.setVisibility(View.GONE);
            // The holder may still carry a tap-to-load listener from an earlier row, so it is
            // cleared before this row decides.
            articleHolder.image.setOnClickListener(null);
            articleHolder.image.setClickable(false);

            // A result starting with "file" points at a local copy.
            final String cachedUrl = ImageUtils.getCachedImageUri(cacheDirectory, article.getImage());

            boolean loadedFromCache = cachedUrl.startsWith("file");

            // Images load directly unless the wifi-only preference is on and wifi is not
            // connected. In that case a remote image is replaced by the no-wifi placeholder, which
            // loads the image on tap, while a local copy still loads.
            if (!prefs.getBoolean(PrefKeys.IMAGES_ONLY_ON_WIFI_KEY, false) || (PalabreApplication.isWifiConnected(activity))) {
                loadImage(articleHolder, cachedUrl);
            } else {
                if (!cachedUrl.startsWith("file")) {
                    articleHolder.image.setImageResource(R.drawable.placeholder_no_wifi);
                    articleHolder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadImage((ArticleViewHolder) holder, cachedUrl);
                        }
                    });
                } else {
                    // a locally cached image needs no network
                    loadImage(articleHolder, cachedUrl);
                }
            }
        }

        // Titles are parsed as HTML only when they contain ';' or '<', characters that entities
        // and tags need. For example "Q&amp;A" contains ';' and is decoded, while a plain title is
        // set as it is. A null title clears the view.
        if (article.getTitle() != null) {
            if (!article.getTitle().contains(";") && !article.getTitle().contains("<")) {
                articleHolder.title.setText(article.getTitle());
            } else {
                articleHolder.title.setText(Html.fromHtml(article.getTitle()));
            }
        } else {
            articleHolder.title.setText("");
        }

        // The summary is set whenever present, but stays hidden in image rows unless
        // showDescription is true.
        if (article.getSummary() != null) {
            articleHolder.description.setText(article.getSummary());
        }

        if (showDescription && article.getSummary() != null) {
            articleHolder.description.setText(article.getSummary());
            articleHolder.description.setVisibility(View.VISIBLE);
        }

        articleHolder.sourceName.showSourceFromUrl(article.getSourceTitle(), article.getSourceIconUrl());

        // The age text is formatted relative to now by TimeFormatter from the date in
        // milliseconds.
        if (article.getDate() != null) {
            String timeAgo = TimeFormatter.formatTimeAgo(article.getDate().getTime(), activity);

            articleHolder.time.setText(timeAgo);
        }

        // Saved rows keep the normal color even when read; only read and unsaved titles are
        // dimmed.
        if (read && !saved) {
            articleHolder.title.setTextColor(readTextColor);
        } else {
            articleHolder.title.setTextColor(textColor);
        }
    }

    /**
     * Shows view as a confirmation banner: fade in over 150 ms, hold for 500 ms using an alpha
     * animation from 1 to 1 as a timer, fade out over 150 ms, then hide it and run onDone, about
     * 800 ms in all. Each stage starts the next from its end callback, and a cancelled stage does
     * nothing, so onDone then does not run.
     */
    public void flashAndHide(final View view, final Runnable onDone) {
        // Starting at alpha 0 while visible makes the fade-in show every time.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(150L).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) { view.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) { view.animate().alpha(0f).setDuration(150L).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // GONE removes the banner from layout; onDone may be null for
                                // actions that need no follow-up.
                                view.setVisibility(View.GONE);
                                if (onDone != null) {
                                    onDone.run();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }

    /**
     * Loads an image into the row through the adapter's RequestManager: the resized,
     * center-cropped result is what gets cached on disk (RESULT), a half-size thumbnail shows
     * first, and the final image fades in. Both listener methods return false, so Glide still
     * applies its normal handling of success and failure.
     */
    private void loadImage(final ArticleViewHolder artHolder, String cachedUrl) {
        requestManager.load(cachedUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .centerCrop()
                .thumbnail(0.5f)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                            Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .animate(android.R.anim.fade_in)
                .into(artHolder.image);
    }

    /**
     * Replaces the Glide manager used for later loads and preloads.
     */
    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void setDisplayMode(ListViewType displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Marks the selected row read in order: database, override map, articlesById, sticky event,
     * row refresh, an outbox entry, then MarkReadTask run synchronously. selectedId, selectedDate,
     * selectedTitle and selectedPosition must be set beforehand.
     */
    public void markAsRead(final ArticleUpdateBuilder builder) {
        builder.setRead(true);
        // The row id is placed directly in the where clause, so the selection arguments array is
        // empty.
        activity.getContentResolver().update(ArticleColumns.getContentUri(), builder.getValues(), "_id = " + selectedId, new String[0]);
        readFlags.put(selectedId, true);

        //Insert into articles map
        Article2 article = new Article2();
        article.rowId = selectedId;
        article.timestamp = selectedDate;

        Log.d(logTag, "Mark as read id: " + selectedId);


        // An existing entry is kept, so a row marked earlier keeps its first timestamp.
        if (!articlesById.containsKey(selectedId)) {
            articlesById.put(selectedId, article);
        }

        EventBus.getDefault().postSticky(new FeedsLoadedEvent(articlesById));
        notifyItemChanged(selectedPosition);

        // The outbox entry needs both a non-empty titleId and a current extension.
        if (!TextUtils.isEmpty(selectedTitle) && PalabreApplication.hasCurrentExtension()) {
            ReadOutboxStore.getInstance(activity).addReadArticle(PalabreApplication.getCurrentExtension(), selectedTitle);
        }

        // As in markItemsAsRead, run executes on this thread and get returns at once; on failure
        // the old map stays.
        FutureTask<Map<Long, Article2>> task = new FutureTask<>(new MarkReadTask(articlesById));
        task.run();
        try {
            articlesById = task.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every row above the selected one read by walking the cursor from the last row to the
     * first and collecting the rows reached after the selected id. Example: ids 10, 11, 12, 13, 14
     * with selectedId 12: 14 and 13 are passed, 12 sets cleared and time, then 11 and 10 are
     * collected. If the selected id is absent, nothing is collected and time stays 0.
     */
    public void markAboveAsRead(final ArticleUpdateBuilder builder, final boolean wasCached) {
        AppLog.info(ArticleListAdapter.logTag, "Marked above as read by menu item");
        builder.setRead(true);

        // Uses the adapter's own cursor; after a full walk it is left before the first row.
        final ArticleCursor cursor = (ArticleCursor) getCursor();
        final List<Long> articles = new ArrayList<>();
        final List<String> feedlyIds = new ArrayList<>();
        boolean cleared = false;
        long time = 0;

        // Position getCount is one past the last row, so the first moveToPrevious lands on the
        // last row.
        cursor.moveToPosition(cursor.getCount());
        try {
            while (cursor.moveToPrevious()) {
                if (cleared) {
                    readFlags.put(cursor.getId(), true);
                    articles.add(cursor.getId());
                    feedlyIds.add(cursor.getFeedlyId());
                } else if (cursor.getId() == selectedId) {
                    //record date of selected article
                    time = cursor.getDate().getTime() - 1;

                    // time is the selected row's date minus one millisecond; a date of 1000 ms
                    // gives 999.
                    cleared = true;
                }
            }
        } catch (Exception e) {
            // On any failure during the walk the cursor is requeried and the method retried once
            // with wasCached true; a second failure keeps the rows collected so far and continues.
            if (!wasCached) {
                cursor.requery();
                markAboveAsRead(builder, true);
                return;
            }
        }

        // The database batch runs on a new thread and any failure is ignored; readFlags was
        // already updated, so notifyDataSetChanged below shows the rows read before the batch
        // finishes.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                for (Long id : articles) {
                    ops.add(ContentProviderOperation.newUpdate(ArticleColumns.getContentUri(PalabreContentProvider.authority))
                            .withSelection("_id=?", new String[] { String.valueOf(id) })
                            .withValue("read", true).build());
                }

                try {
                    activity.getContentResolver().applyBatch(PalabreContentProvider.authority, ops);
                } catch (RemoteException | OperationApplicationException ignored) {
                }
            }
        };
        new Thread(task).start();

        EventBus.getDefault().postSticky(new FeedsLoadedEvent(articlesById));

        notifyDataSetChanged();

        // Newest-first lists record each collected string id; oldest-first lists record one date
        // mark at time, chosen by source, then category, else all feeds. The mark-below path in
        // onMenuItemClick uses the opposite pairing.
        if (!oldestFirst) {
            ReadOutboxStore.getInstance(activity).addReadArticles(PalabreApplication.getCurrentExtension(), feedlyIds);
        } else {
            // The date mark needs a current extension, and time != 0 means the selected row was
            // found.
            if (PalabreApplication.hasCurrentExtension() && time != 0) {
                if (TextUtils.isEmpty(source)) {
                    if (TextUtils.isEmpty(category)) {
                        ReadOutboxStore.getInstance(activity).markReadBelow(PalabreApplication.getCurrentExtension(), time);
                    } else {
                        ReadOutboxStore.getInstance(activity).addReadMark(PalabreApplication.getCurrentExtension(), category, time);
                    }
                } else {
                    ReadOutboxStore.getInstance(activity).addRemovedMark(PalabreApplication.getCurrentExtension(), source, time);
                }
            }
        }

        // MarkReadTask runs synchronously and its result replaces articlesById; on failure the old
        // map stays.
        FutureTask<Map<Long, Article2>> markInCacheTask = new FutureTask<>(new MarkReadTask(articlesById));
        markInCacheTask.run();
        try {
            articlesById = markInCacheTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void setSearch(String search) {
        this.search = search;
    }

    /**
     * Builds its intent through ShareIntents and starts it at once; an exception from
     * startActivity reaches the caller.
     */
    public void saveToOneNote(String url, String title) {
        AnalyticsTracker.trackEvent(activity, "Articles", "Save With OneNote", "");
        Intent i = ShareIntents.createOneNoteIntent(url, title, activity);
        activity.startActivity(i);
    }

    public void setItemTypes(ArrayList<ArticleListFragment.SpanLayout> itemTypes) {
        this.itemTypes = itemTypes;
    }

    /**
     * Adopts the caller's maps as they are, so changes made here show through the caller's
     * references too, then redraws every row.
     */
    public void setReadState(Map<Long, Boolean> savedFlags, Map<Long, Boolean> readFlags) {
        this.savedFlags = savedFlags;
        this.readFlags = readFlags;
        notifyDataSetChanged();
    }

    public void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
    }

    /**
     * Stores the new saved value as an override so the badge and title color change on the next
     * bind, then calls FeedUtils.markAsReadAsync with the id and the value. Only success refreshes
     * a row, and it refreshes selectedPosition rather than looking up the position of id, so
     * callers set selectedPosition first. Failure leaves the override in place.
     */
    public void setSavedForLater(boolean newValue, final long id) {
        AnalyticsTracker.trackEvent(activity, "Articles", "Save For Later", "From List");

        savedFlags.put(id, newValue);

        FeedUtils.markAsReadAsync(activity, id, newValue, new FeedUtils.CompletionCallback() {
            @Override
            public void onSuccess() {
                notifyItemChanged(selectedPosition);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Every preload asks for 500 by 500 pixels, whatever the item or position.
     */
    @Override
    public int[] getPreloadSize(ArticleCursor item, int adapterPosition, int perItemPosition) {
        return new int[] {
                500,
                500
        };
    }

    /**
     * Marks the rows above position up to the first already-marked row, in the non-below mode and
     * with no callback.
     */
    public void markReadAt(int position) {
        markItemsAsRead(position, false, null);
    }

    /**
     * Reverses markAsRead for the selected row: writes read=false, sets the override to false,
     * refreshes the row and removes the outbox mark for the titleId when it is not empty. It adds
     * nothing to articlesById itself; MarkReadTask receives the selected id and date along with
     * the map, and its result replaces the map.
     */
    public void markAsUnread(final ArticleUpdateBuilder builder) {
        builder.setRead(false);
        activity.getContentResolver().update(ArticleColumns.getContentUri(), builder.getValues(), "_id = " + selectedId, new String[0]);
        readFlags.put(selectedId, false);

        final Article2 article = new Article2();
        article.rowId = selectedId;
        article.timestamp = selectedDate;
        EventBus.getDefault().postSticky(new FeedsLoadedEvent(articlesById));
        notifyItemChanged(selectedPosition);
        if (!TextUtils.isEmpty(selectedTitle)) {
            ReadOutboxStore.getInstance(activity).removeReadMark(PalabreApplication.getCurrentExtension(), selectedTitle);
        }

        FutureTask<Map<Long, Article2>> task = new FutureTask<>(new MarkReadTask(articlesById, selectedId, selectedDate));
        task.run();
        try {
            articlesById = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void saveToEvernote(String url, String title) {
        AnalyticsTracker.trackEvent(activity, "Articles", "Save With Evernote", "");
        Intent i = ShareIntents.createEvernoteIntent(url, title, activity);
        activity.startActivity(i);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Example: "1" gives 1.2, so a 20 px title dimension is drawn at 24 px; "2" gives 1.3;
     * anything else gives 1. scale must not be null.
     */
    public void setTextScale(String scale) {
        if (scale.equals("1")) {
            textScale = 1.2f;
        } else if (scale.equals("2")) {
            textScale = 1.3f;
        } else {
            textScale = 1;
        }
    }

    /**
     * Like the other save methods, tracks the event and starts the ShareIntents intent directly,
     * leaving any exception to the caller.
     */
    public void saveToPocket(String url) {
        AnalyticsTracker.trackEvent(activity, "Articles", "Save With Pocket", "");
        Intent i = ShareIntents.createShareIntent(url, activity);
        activity.startActivity(i);
    }

    public void saveToInstapaper(String url) {
        AnalyticsTracker.trackEvent(activity, "Articles", "Save With Instapaper", "");
        Intent i = ShareIntents.createInstapaperIntent(url, activity);
        activity.startActivity(i);
    }

    /**
     * Magazine mode takes each position's layout from itemTypes, so the list must be at least as
     * long as the cursor; other modes use the first entry for every row.
     */
    @Override
    public int getItemViewType(int position) {
        if (displayMode == ListViewType.MAGAZINE) {
            return itemTypes.get(position).getMode();
        } else {
            return itemTypes.get(0).getMode();
        }
    }

    /**
     * Maps a view type to a holder. The LIST type gives the plain or the big list holder depending
     * on displayMode; a LIST type under any other mode, and any unknown type, falls back to the
     * simple holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ArticleListFragment.SpanLayout.POPULAR.getMode()) {
            return new PopularItemViewHolder(parent);
        } else if (viewType == ArticleListFragment.SpanLayout.VERTICAL.getMode()) {
            return new VerticalItemViewHolder(parent);
        } else if (viewType == ArticleListFragment.SpanLayout.SIMPLE.getMode()) {
            return new SimpleItemViewHolder(parent);
        } else if (viewType == ArticleListFragment.SpanLayout.LIST.getMode()) {
            if (displayMode == ListViewType.LIST) {
                return new ListItemViewHolder(parent);

            } else if (displayMode == ListViewType.LIST_BIG) {
                return new BigItemViewHolder(parent);
            }
        }
        return new SimpleItemViewHolder(parent);
    }

    /**
     * Handles the row popup menu using the selected fields set in menuListener; returns true for
     * handled items and false for unknown ids.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ArticleUpdateBuilder builder = new ArticleUpdateBuilder();
        switch (item.getItemId()) {
            // Both save entries show the one-time shortcut hint after toggling.
            case R.id.menu_saved_for_later:
                setSavedForLater(true, selectedId);
                showSavedShortcutHint();
                return true;

            case R.id.menu_remove_from_saved:
                setSavedForLater(false, selectedId);
                showSavedShortcutHint();
                return true;

            case R.id.menu_mark_as_read:
                AppLog.info(ArticleListAdapter.logTag, "Marked as read by menu item");
                markAsRead(builder);
                return true;

            case R.id.menu_mark_as_unread:
                markAsUnread(builder);
                return true;

            // Marks every row after the selected one in cursor order. Example: ids 10 to 14 with
            // selectedId 12 collects 13 and 14, and time becomes row 12's date minus one
            // millisecond.
            case R.id.menu_mark_below_as_read: {
                AppLog.info(ArticleListAdapter.logTag, "Marked below as read by menu item");
                builder.setRead(true);

                final ArticleCursor cursor = (ArticleCursor) getCursor();
                boolean cleared = false;

                final List<Long> articles = new ArrayList<>();
                final List<String> feedlyIds = new ArrayList<>();
                long time = 0;
                // Position -1 lets the first moveToNext land on row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (cleared) {
                        // A NullPointerException on one row skips that row without stopping the
                        // walk.
                        try {
                            //If marking below add only the IDs starting with the one after selected
                            readFlags.put(cursor.getId(), true);
                            articles.add(cursor.getId());
                            feedlyIds.add(cursor.getFeedlyId());
                        } catch (NullPointerException e) {
                        }
                    } else if (cursor.getId() == selectedId) {
                        //record date of selected article
                        time = cursor.getDate().getTime() - 1;
                        cleared = true;
                    }
                }

                // As in markAboveAsRead, the batch runs on a new thread and any failure is
                // ignored.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        for (Long id : articles) {
                            ops.add(ContentProviderOperation.newUpdate(ArticleColumns.getContentUri(PalabreContentProvider.authority))
                                    .withSelection("_id=?", new String[] { String.valueOf(id) })
                                    .withValue("read", true).build());
                        }

                        try {
                            activity.getContentResolver().applyBatch(PalabreContentProvider.authority, ops);
                        } catch (RemoteException | OperationApplicationException ignored) {
                        }
                    }
                };
                new Thread(task).start();

                // readFlags was filled in the loop above, so the full redraw shows the rows as
                // read before the batch completes.
                EventBus.getDefault().postSticky(new FeedsLoadedEvent(articlesById));

                notifyDataSetChanged();

                //In oldest first mode we just mark below selected if available
                if (oldestFirst) {
                    ReadOutboxStore.getInstance(activity).addReadArticles(PalabreApplication.getCurrentExtension(), feedlyIds);
                } else {
                    // The date mark needs a current extension and a found selected row, signalled
                    // by time != 0.
                    if (PalabreApplication.hasCurrentExtension() && time != 0) {
                        if (TextUtils.isEmpty(source)) {
                            if (TextUtils.isEmpty(category)) {
                                ReadOutboxStore.getInstance(activity).markReadBelow(PalabreApplication.getCurrentExtension(), time);
                            } else {
                                ReadOutboxStore.getInstance(activity).addReadMark(PalabreApplication.getCurrentExtension(), category, time);
                            }
                        } else {
                            ReadOutboxStore.getInstance(activity).addRemovedMark(PalabreApplication.getCurrentExtension(), source,
                                    time);
                        }
                    }
                }

                // MarkReadTask runs synchronously and its result replaces articlesById; on failure
                // the old map stays.
                FutureTask<Map<Long, Article2>> markInCacheTask = new FutureTask<>(new MarkReadTask(articlesById));
                markInCacheTask.run();
                try {
                    articlesById = markInCacheTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Passes wasCached false so one requery-and-retry is allowed.
            case R.id.menu_mark_above_as_read: {
                markAboveAsRead(builder, false);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending load for the image so a request started for an earlier row cannot
        // finish into the reused view.
        Glide.clear(((ArticleViewHolder) holder).image);
    }

    // List view styles

    class SimpleItemViewHolder extends ArticleViewHolder {
        /**
         * The five holders differ only in the layout they inflate: each finds the same view ids,
         * scales title and description by textScale at creation, and sets the title typeface from
         * FontCache when useCustomFont is on.
         */
        public SimpleItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_simple_item, parent, false));

            title = (FontTextView) itemView.findViewById(R.id.title);
            image = (ImageView) itemView.findViewById(R.id.image);
            description = (TextView) itemView.findViewById(R.id.description);
            sourceName = (SourceView) itemView.findViewById(R.id.source_name);
            time = (TextView) itemView.findViewById(R.id.time);
            savedIcon = (ImageView) itemView.findViewById(R.id.saved);
            mainContainer = itemView.findViewById(R.id.main_container);

            optionButton = itemView.findViewById(R.id.option_button);

            quickTopLeft = itemView.findViewById(R.id.quick_action_top_left);
            quickBottomLeft = itemView.findViewById(R.id.quick_action_bottom_left);

            quickTopRight = itemView.findViewById(R.id.quick_action_top_right);
            quickBottomRight = itemView.findViewById(R.id.quick_action_bottom_right);

            quickContainer = itemView.findViewById(R.id.quick_action_container);
            quickText = (TextView) itemView.findViewById(R.id.quick_action_text);
            quickIcon = (ImageView) itemView.findViewById(R.id.quick_action_icon);

            // Dimensions come back in pixels, so the scaled size is applied with COMPLEX_UNIT_PX
            // to avoid a second density conversion.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_title) * textScale);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_desc) * textScale);
            if (useCustomFont) {
                title.setTypeface(FontCache.getInstance(activity).getTypeface(FontFamily.fromId(13)));
            }
        }
    }

    /**
     * Holder used for the LIST layout kind when displayMode is LIST.
     */
    class ListItemViewHolder extends ArticleViewHolder {
        public ListItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_list_item, parent, false));

            title = (FontTextView) itemView.findViewById(R.id.title);
            image = (ImageView) itemView.findViewById(R.id.image);
            description = (TextView) itemView.findViewById(R.id.description);
            sourceName = (SourceView) itemView.findViewById(R.id.source_name);
            time = (TextView) itemView.findViewById(R.id.time);
            savedIcon = (ImageView) itemView.findViewById(R.id.saved);
            mainContainer = itemView.findViewById(R.id.main_container);

            optionButton = itemView.findViewById(R.id.option_button);

            quickTopLeft = itemView.findViewById(R.id.quick_action_top_left);
            quickBottomLeft = itemView.findViewById(R.id.quick_action_bottom_left);

            quickTopRight = itemView.findViewById(R.id.quick_action_top_right);
            quickBottomRight = itemView.findViewById(R.id.quick_action_bottom_right);

            quickContainer = itemView.findViewById(R.id.quick_action_container);
            quickText = (TextView) itemView.findViewById(R.id.quick_action_text);
            quickIcon = (ImageView) itemView.findViewById(R.id.quick_action_icon);

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_title) * textScale);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_desc) * textScale);
            if (useCustomFont) {
                title.setTypeface(FontCache.getInstance(activity).getTypeface(FontFamily.fromId(13)));
            }
        }
    }

    /**
     * Holder used for the LIST layout kind when displayMode is LIST_BIG.
     */
    class BigItemViewHolder extends ArticleViewHolder {

        public BigItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_list_big_item, parent, false));

            title = (FontTextView) itemView.findViewById(R.id.title);
            image = (ImageView) itemView.findViewById(R.id.image);
            description = (TextView) itemView.findViewById(R.id.description);
            sourceName = (SourceView) itemView.findViewById(R.id.source_name);
            time = (TextView) itemView.findViewById(R.id.time);
            savedIcon = (ImageView) itemView.findViewById(R.id.saved);
            mainContainer = itemView.findViewById(R.id.main_container);

            optionButton = itemView.findViewById(R.id.option_button);

            quickTopLeft = itemView.findViewById(R.id.quick_action_top_left);
            quickBottomLeft = itemView.findViewById(R.id.quick_action_bottom_left);

            quickTopRight = itemView.findViewById(R.id.quick_action_top_right);
            quickBottomRight = itemView.findViewById(R.id.quick_action_bottom_right);

            quickContainer = itemView.findViewById(R.id.quick_action_container);
            quickText = (TextView) itemView.findViewById(R.id.quick_action_text);
            quickIcon = (ImageView) itemView.findViewById(R.id.quick_action_icon);

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_title) * textScale);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_desc) * textScale);
            if (useCustomFont) {
                title.setTypeface(FontCache.getInstance(activity).getTypeface(FontFamily.fromId(13)));
            }

        }
    }

    /**
     * Holder for the VERTICAL layout kind.
     */
    class VerticalItemViewHolder extends ArticleViewHolder {
        public VerticalItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_item_vertical, parent, false));

            title = (FontTextView) itemView.findViewById(R.id.title);
            image = (ImageView) itemView.findViewById(R.id.image);
            description = (TextView) itemView.findViewById(R.id.description);
            sourceName = (SourceView) itemView.findViewById(R.id.source_name);
            time = (TextView) itemView.findViewById(R.id.time);
            savedIcon = (ImageView) itemView.findViewById(R.id.saved);
            mainContainer = itemView.findViewById(R.id.main_container);

            optionButton = itemView.findViewById(R.id.option_button);

            quickTopLeft = itemView.findViewById(R.id.quick_action_top_left);
            quickBottomLeft = itemView.findViewById(R.id.quick_action_bottom_left);

            quickTopRight = itemView.findViewById(R.id.quick_action_top_right);
            quickBottomRight = itemView.findViewById(R.id.quick_action_bottom_right);

            quickContainer = itemView.findViewById(R.id.quick_action_container);
            quickText = (TextView) itemView.findViewById(R.id.quick_action_text);
            quickIcon = (ImageView) itemView.findViewById(R.id.quick_action_icon);

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_title) * textScale);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_desc) * textScale);
            if (useCustomFont) {
                title.setTypeface(FontCache.getInstance(activity).getTypeface(FontFamily.fromId(13)));
            }

        }
    }

    /**
     * Holder for the POPULAR layout kind.
     */
    class PopularItemViewHolder extends ArticleViewHolder {
        public PopularItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_popular_item, parent, false));

            title = (FontTextView) itemView.findViewById(R.id.title);
            image = (ImageView) itemView.findViewById(R.id.image);
            description = (TextView) itemView.findViewById(R.id.description);
            sourceName = (SourceView) itemView.findViewById(R.id.source_name);
            time = (TextView) itemView.findViewById(R.id.time);
            savedIcon = (ImageView) itemView.findViewById(R.id.saved);
            mainContainer = itemView.findViewById(R.id.main_container);

            optionButton = itemView.findViewById(R.id.option_button);

            quickTopLeft = itemView.findViewById(R.id.quick_action_top_left);
            quickBottomLeft = itemView.findViewById(R.id.quick_action_bottom_left);

            quickTopRight = itemView.findViewById(R.id.quick_action_top_right);
            quickBottomRight = itemView.findViewById(R.id.quick_action_bottom_right);

            quickContainer = itemView.findViewById(R.id.quick_action_container);
            quickText = (TextView) itemView.findViewById(R.id.quick_action_text);
            quickIcon = (ImageView) itemView.findViewById(R.id.quick_action_icon);

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_title) * textScale);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.list_articles_desc) * textScale);
            if (useCustomFont) {
                title.setTypeface(FontCache.getInstance(activity).getTypeface(FontFamily.fromId(13)));
            }
        }
    }

    /**
     * View references shared by all holders and filled in by the subclasses; bindCursor and
     * onViewRecycled cast every holder to this type.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder {

        FontTextView title;
        ImageView image;
        TextView description;
        SourceView sourceName;
        TextView time;
        ImageView savedIcon;
        View optionButton;

        View mainContainer;

        /**
         * The four corner areas that carry the tap and long-press quick actions.
         */
        View quickTopLeft;
        View quickBottomLeft;

        View quickTopRight;
        View quickBottomRight;

        /**
         * The confirmation banner that flashAndHide shows, with its text and icon.
         */
        View quickContainer;
        TextView quickText;
        ImageView quickIcon;

        public ArticleViewHolder(View itemView) {
            super(itemView);
        }
    }

}
