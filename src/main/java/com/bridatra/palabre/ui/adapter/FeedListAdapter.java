/*
 * Shows feed sources as list rows grouped under sticky category headers, where each Source2 row
 * also carries its category's id, name and settings in its own fields. The constructor derives a
 * distinct category list from those rows, and getHeaderView and getView bind header and row views.
 * Their overflow buttons store the tapped category or source in shared fields, then open a popup
 * menu whose clicks come back to onMenuItemClick. Menu actions open dialogs, confirm deletions
 * through FeedUtils, ask the sort listener to sort, or toggle flags. Setting changes update the
 * in-memory categories and rows first, refresh the list, then write the new value through the
 * content resolver on a new thread.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.R;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.category.CategorySelection;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.ui.dialog.AddSourceDialog;
import com.bridatra.palabre.ui.dialog.RenameDialog;
import com.bridatra.palabre.ui.dialog.SettingsDialog;
import com.bridatra.palabre.util.AvatarGenerator;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ThemeColors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The list passed to the constructor is both the ArrayAdapter's backing list and the feeds field,
 * so rows edited through feeds are the same objects that getItem returns to the bind methods.
 */
public class FeedListAdapter extends ArrayAdapter<Source2> implements PopupMenu.OnMenuItemClickListener, StickyListHeadersAdapter {

    private static final String TAG = "s";

	/**
	 * Layout resource ids, inflated only when the list hands in no recycled view to reuse.
	 */
	private final int itemLayout;
    private final int headerLayout;

    private final FragmentActivity activity;

    /**
     * Used for the move and rename dialogs. showSettings instead uses the activity's own support
     * fragment manager.
     */
    private final FragmentManager fragmentManager;

    /**
     * Set when a row's option button is tapped, and read by the move, unsubscribe and
     * source-settings menu actions. It stays null until some row menu has been opened.
     */
    private Source2 selectedFeed;
    /**
     * A fresh Category2 built on each header overflow tap, not an element of categories. Category
     * menu actions read it and keep the matching list entry in step by comparing ids.
     */
    private Category2 selectedCategory;

    /**
     * One entry per distinct category, filled only in the constructor; later code changes only the
     * flags of existing entries.
     */
    private final List<Category2> categories;
    private final List<Source2> feeds;

    /**
     * Receives the category id when the sort menu item is chosen.
     */
    private final OnSortListener sortListener;

    public FeedListAdapter(FragmentActivity activity, List<Source2> sources, int headerLayout, int itemLayout,
                           FragmentManager fragmentManager, OnSortListener sortListener) {

        super(activity, itemLayout, sources);

		this.activity = activity;
		this.itemLayout = itemLayout;
        this.headerLayout = headerLayout;
        this.fragmentManager = fragmentManager;
        this.feeds = sources;
        this.sortListener = sortListener;
        categories = new ArrayList<>();
        // Build the distinct list of categories the feeds belong to
        for(Source2 source : sources) {

            // Each category entry is built from the first source that carries it: id from
            // lastUpdated, name from icon, slug from feedUrl and favorite from muted. Later
            // sources in the same category are ignored here, even if their flags differ.
            Category2 category = new Category2();

            category.id = source.lastUpdated;
            category.name = source.icon;
            category.slug = source.feedUrl;
            category.favorite = source.muted;

            boolean existingCategory = false;
            for(Category2 category2 : categories) {

                // Rows count as the same category on an equal id or an equal name. For example,
                // rows with ids 4, 4 and 9, where row 9 has the same name as row 4, yield one
                // entry with id 4.
                if (category2.id == category.id || category.name.equals(category2.name)) {

                    existingCategory = true;
                }
            }

            if (!existingCategory) {

                categories.add(category);
            }
        }
	}

    @Override
    public long getHeaderId(int position) {

        // The category id is the header id, so neighbouring rows with the same id share one sticky
        // header. Rows with ids 3, 3, 5 show two headers.
        return getItem(position).lastUpdated;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderHolder holder;

        // View-holder reuse: child views are looked up once per inflated header and cached in its
        // tag, so recycled headers skip findViewById.
        if (convertView == null) {

            convertView = LayoutInflater.from(activity).inflate(headerLayout,
                    parent, false);

            holder = new HeaderHolder();

            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.overflowButton = (ImageView) convertView.findViewById(R.id.feed_header_overflow);
            holder.notificationIcon = (ImageView) convertView.findViewById(R.id.category_notification);
            holder.autoReadabilityIcon = (ImageView) convertView.findViewById(R.id.category_auto_readability);
            holder.hideCoverIcon = (ImageView) convertView.findViewById(R.id.category_hide_cover);
            holder.autoMarkReadText = (TextView) convertView.findViewById(R.id.category_auto_mark_read);

            convertView.setTag(holder);

        } else {

            holder = (HeaderHolder) convertView.getTag();
        }

        final Source2 source = getItem(position);

        // Header content comes from the category fields copied onto the row at this position.
        holder.title.setText(source.icon);
        holder.notificationIcon.setVisibility(source.muted ? View.VISIBLE : View.GONE);
        holder.autoReadabilityIcon.setVisibility(source.offline ? View.VISIBLE : View.GONE);
        holder.hideCoverIcon.setVisibility(source.premium ? View.VISIBLE : View.GONE);

        // A value of zero means the setting is off, so the description is hidden. A value of 5
        // shows the auto_mark_as_read_description string formatted with 5.
        if (source.totalCount == 0) {

            holder.autoMarkReadText.setVisibility(View.GONE);
        }
        else {

            holder.autoMarkReadText.setText(activity.getString(R.string.auto_mark_as_read_description, source.totalCount));
            holder.autoMarkReadText.setVisibility(View.VISIBLE);
        }

        // The listener is set again on every bind so that it captures the row now at this
        // position, not the one the recycled header last showed.
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(activity, view);

                popup.inflate(R.menu.manage_categories_actions);
                popup.show();

                // Snapshot of this header's category, built from the row. It also carries the
                // three settings flags and the auto-mark count, which the constructor's entries
                // leave unset.
                final Category2 category = new Category2();

                category.id = source.lastUpdated;
                category.name = source.icon;
                category.slug = source.feedUrl;
                category.favorite = source.muted;
                category.unread = source.totalCount;
                category.premium = source.offline;
                category.locked = source.premium;
                category.sources = new ArrayList<>();

                // Gathers every row with this category id. With rows of ids 2, 2, 7, tapping a
                // header of category 2 collects the first two.
                for (Source2 s : feeds) {

                    if (s.lastUpdated == source.lastUpdated) {

                        category.sources.add(s);
                    }
                }

                selectedCategory = category;

                // The listener is attached after show(), which still works because item clicks can
                // only arrive after this handler returns.
                popup.setOnMenuItemClickListener(FeedListAdapter.this);
            }
        });

        convertView.setFocusable(false);

        return convertView;
    }

    /**
     * A non-null category selects category mode, and source is then ignored; otherwise source must
     * be non-null. The dialog's initial values come from the category fields or from the source's
     * own fields.
     */
    public void showSettings(final Category2 category, final Source2 source) {

        SettingsDialog dialog = SettingsDialog.newInstance();

        dialog.setAutoMarkAsRead(category == null ? source.unreadCount : category.unread);
        dialog.setNotificationsEnabled(category == null ? source.hidden : category.favorite);
        dialog.setAutoReadability(category == null ? source.subscribed : category.premium);
        dialog.setHideCover(category == null ? source.pinned : category.locked);
        dialog.setHeaderTitle(category == null ? source.name : category.name);

        // All four callbacks follow the same order: change memory, refresh the list, then persist
        // on a new thread. The list therefore updates before the database write finishes, and
        // nothing waits for that write.
        dialog.setListener(new SettingsDialog.SettingsListener() {

            @Override
            public void onAutoMarkAsReadChanged(final int autoMarkAsRead) {

                // Category mode writes the value to the snapshot, to the matching entry in
                // categories, and to every row of that category.
                if (category != null) {

                    category.unread = autoMarkAsRead;

                    // Matching is by id, and the loop stops at the first hit because the
                    // constructor keeps ids distinct.
                    for(Category2 c : categories) {

                        if (c.id == category.id) {

                            c.unread = autoMarkAsRead;
                            break;
                        }
                    }

                    // Each row in the category gets the new value, so every row the header reads
                    // from agrees. For category 7 set to 3, each row with lastUpdated 7 gets
                    // totalCount 3.
                    for(final Source2 s : feeds) {

                        if (s.lastUpdated == category.id) {

                            s.totalCount = autoMarkAsRead;
                        }
                    }
                    notifyDataSetChanged();

                    // The update targets the category row by id and runs off the main thread
                    // through the activity's content resolver.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            CategoryContentValues categoryValues = new CategoryContentValues();
                            categoryValues.setAutoMarkAsRead(autoMarkAsRead);
                            CategorySelection categorySelection = new CategorySelection();
                            categorySelection.whereId(new long[]{category.id});
                            categoryValues.update(activity.getContentResolver(), categorySelection);
                        }
                    }).start();
                }
                else {

                    // Source mode changes only this row object. Rows for the same source under
                    // other categories keep their old value until reloaded.
                    source.unreadCount = autoMarkAsRead;

                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            SourceContentValues sourceValues = new SourceContentValues();
                            sourceValues.setAutoMarkAsRead(source.unreadCount);

                            SourceSelection sourceSelection = new SourceSelection();
                            // The source's title holds its numeric database id. A non-numeric
                            // title makes parseLong throw inside this worker thread.
                            sourceSelection.whereId(new long[]{Long.parseLong(source.title)});

                            sourceValues.update(activity.getContentResolver(), sourceSelection);
                        }
                    }).start();
                }
            }

            @Override
            public void onNotificationsChanged(final boolean notification) {

                // Same pattern as above for the notification flag, stored on category rows as
                // muted and on the source as hidden.
                if (category != null) {

                    category.favorite = notification;

                    for(Category2 c : categories) {

                        if (c.id == category.id) {

                            c.favorite = notification;
                            category.favorite = notification;

                            break;
                        }
                    }

                    for(Source2 s : feeds) {

                        if (s.lastUpdated == category.id) {

                            s.muted = notification;
                        }
                    }
                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            CategoryContentValues categoryValues = new CategoryContentValues();
                            categoryValues.setNotification(notification);
                            CategorySelection categorySelection = new CategorySelection();
                            categorySelection.whereId(new long[]{category.id});
                            categoryValues.update(activity.getContentResolver(), categorySelection);
                        }
                    }).start();
                }
                else {

                    // Only this row object changes, and the persisted value is the callback
                    // argument.
                    source.hidden = notification;

                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            SourceContentValues sourceValues = new SourceContentValues();
                            sourceValues.setNotification(notification);

                            SourceSelection sourceSelection = new SourceSelection();
                            sourceSelection.whereId(new long[]{Long.parseLong(source.title)});

                            sourceValues.update(activity.getContentResolver(), sourceSelection);
                        }
                    }).start();
                }
            }

            @Override
            public void onAutoReadabilityChanged(final boolean autoReadability) {

                // Auto-readability is stored on category rows as offline and on the source itself
                // as subscribed.
                if (category != null) {

                    category.premium = autoReadability;

                    for(Category2 c : categories) {

                        if (c.id == category.id) {

                            c.premium = autoReadability;

                            break;
                        }
                    }

                    for(Source2 s : feeds) {

                        if (s.lastUpdated == category.id) {

                            s.offline = autoReadability;
                        }
                    }
                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            CategoryContentValues categoryValues = new CategoryContentValues();
                            categoryValues.setAutoReadability(autoReadability);
                            CategorySelection categorySelection = new CategorySelection();
                            categorySelection.whereId(new long[]{category.id});
                            categoryValues.update(activity.getContentResolver(), categorySelection);
                        }
                    }).start();
                }
                else {

                    // Source-level auto-readability lives in the subscribed field, which getView
                    // reads to show its icon.
                    source.subscribed = autoReadability;

                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            SourceContentValues sourceValues = new SourceContentValues();
                            sourceValues.setAutoReadability(autoReadability);

                            SourceSelection sourceSelection = new SourceSelection();
                            sourceSelection.whereId(new long[]{Long.parseLong(source.title)});

                            sourceValues.update(activity.getContentResolver(), sourceSelection);
                        }
                    }).start();
                }
            }

            @Override
            public void onHideCoverChanged(final boolean hideCover) {

                // Hide-cover is stored on category rows as premium and on the source itself as
                // pinned.
                if (category != null) {

                    category.locked = hideCover;

                    for(Category2 c : categories) {

                        if (c.id == category.id) {

                            c.locked = hideCover;

                            break;
                        }
                    }

                    for(Source2 s : feeds) {

                        if (s.lastUpdated == category.id) {

                            s.premium = hideCover;
                        }
                    }
                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            CategoryContentValues categoryValues = new CategoryContentValues();
                            categoryValues.setHideCover(hideCover);
                            CategorySelection categorySelection = new CategorySelection();
                            categorySelection.whereId(new long[]{category.id});
                            categoryValues.update(activity.getContentResolver(), categorySelection);
                        }
                    }).start();
                }
                else {

                    // Source-level hide-cover lives in pinned, which getView reads to show its
                    // icon.
                    source.pinned = hideCover;

                    notifyDataSetChanged();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            SourceContentValues sourceValues = new SourceContentValues();
                            sourceValues.setHideCover(hideCover);

                            SourceSelection sourceSelection = new SourceSelection();
                            sourceSelection.whereId(new long[]{Long.parseLong(source.title)});

                            sourceValues.update(activity.getContentResolver(), sourceSelection);
                        }
                    }).start();
                }
            }
        });

        // The dialog keeps the category or source captured by this call, so later menu taps that
        // replace the selection fields do not affect it.
        dialog.show(activity.getSupportFragmentManager(), SettingsDialog.class.getSimpleName());
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Final because the image-loading and avatar callbacks below capture it and write into it
		// later.
		final ItemHolder holder;

		if (convertView == null) {
		    
			convertView = LayoutInflater.from(activity).inflate(itemLayout,
			        parent, false);
			
			holder = new ItemHolder();

			holder.title = (TextView) convertView.findViewById(android.R.id.text1);
			holder.icon = (ImageView) convertView.findViewById(R.id.source_image);
			holder.notificationIcon = (ImageView) convertView.findViewById(R.id.source_notification);
			holder.autoReadabilityIcon = (ImageView) convertView.findViewById(R.id.source_auto_readability);
			holder.hideCoverIcon = (ImageView) convertView.findViewById(R.id.source_hide_cover);
			holder.autoMarkReadText = (TextView) convertView.findViewById(R.id.source_auto_mark_read);
			holder.optionButton = (ImageButton) convertView.findViewById(R.id.option_button);

			convertView.setTag(holder);
			
		} else {
			
			holder = (ItemHolder) convertView.getTag();
		}

        final Source2 source = getItem(position);

        // Zero hides the auto-mark-as-read text. Any other count is formatted into the
        // description.
        if (source.unreadCount == 0) {

            holder.autoMarkReadText.setVisibility(View.GONE);
        }
        else {

            holder.autoMarkReadText.setText(activity.getString(R.string.auto_mark_as_read_description, source.unreadCount));
            holder.autoMarkReadText.setVisibility(View.VISIBLE);
        }

        // Row icons read the source's own fields, unlike the header, which reads the category
        // copies.
        holder.notificationIcon.setVisibility(source.hidden ? View.VISIBLE : View.GONE);
        holder.autoReadabilityIcon.setVisibility(source.subscribed ? View.VISIBLE : View.GONE);
        holder.hideCoverIcon.setVisibility(source.pinned ? View.VISIBLE : View.GONE);

        // A row with an empty title is drawn as the no_feed placeholder, without an icon or a menu
        // button, so it can never set selectedFeed.
        if (TextUtils.isEmpty(source.title)) {

            holder.title.setText(activity.getString(R.string.no_feed));
            holder.icon.setVisibility(View.GONE);
            holder.optionButton.setVisibility(View.GONE);
        }
        else {

            holder.icon.setVisibility(View.VISIBLE);
            holder.optionButton.setVisibility(View.VISIBLE);
            holder.title.setText(source.name);
            // Clears the previous image on a recycled row so the old icon does not show while the
            // new one loads.
            holder.icon.setImageDrawable(null);

            if (!TextUtils.isEmpty(source.language)) {

                // The source's language field holds the icon address loaded here as a bitmap.
                Glide.with(activity)
                        .load(source.language)
                        .asBitmap()
                        .listener(new RequestListener<Object, Bitmap>() {
                            @Override
                            public boolean onException(final Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                                // Fall back to a generated avatar when the icon can't be loaded
                                AvatarGenerator.loadAvatar(activity, source.name, new AvatarGenerator.Callback() {
                                    @Override
                                    public void onBitmapReady(Bitmap bitmap) {

                                        holder.icon.setImageBitmap(bitmap);
                                    }
                                });

                                // Returning true marks the failure as handled, so Glide does not
                                // apply its own failure handling to the target; the avatar
                                // callback sets the image instead.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide place the loaded bitmap into the view
                                // as usual.
                                return false;
                            }
                        }).into(holder.icon);
            }
            else {

                // Cancels any Glide request still tied to this recycled view, so a late icon load
                // cannot replace the avatar set below.
                Glide.clear(holder.icon);
                AvatarGenerator.loadAvatar(activity, source.name, new AvatarGenerator.Callback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {

                        holder.icon.setImageBitmap(bitmap);
                    }
                });
            }

            // Rebound on every bind so the click captures the source at this position.
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PopupMenu popup = new PopupMenu(activity, view);

                    popup.inflate(R.menu.manage_sources_actions);
                    popup.show();

                    // Recorded before any menu item can be picked, because onMenuItemClick reads
                    // selectedFeed rather than a parameter.
                    selectedFeed = source;

                    popup.setOnMenuItemClickListener(FeedListAdapter.this);
                }
            });
			
		}
		
		return convertView;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {

        // Menu ids from both the row menu and the header menu are handled here. Row items use
        // selectedFeed, header items use selectedCategory.
        if(menuItem.getItemId() == R.id.move_to) {

            // Collects the ids of every category that already holds this source, matching rows by
            // title. A source with title 12 under categories 3 and 5 yields {3, 5}.
            Set<Long> selected = new HashSet<>();
            boolean found;

            for(int i = 0; i < categories.size(); i++) {

                Category2 category = categories.get(i);

                found = false;
                for (Source2 source : feeds) {

                    if (source.title.equals(selectedFeed.title) && source.lastUpdated == category.id) {

                        found = true;
                        break;
                    }
                }

                if (found) {

                    selected.add(categories.get(i).id);
                }
            }


            // The dialog receives the full category list plus the preselected ids, so it can show
            // current membership.
            AddSourceDialog dialog = AddSourceDialog.newInstance();
            dialog.setSource(selectedFeed);
            dialog.setCategories(categories);
            dialog.setSelectedIds(selected);
            dialog.show(fragmentManager, AddSourceDialog.class.getSimpleName());

            // Only this branch and the unsubscribe branch report the click as handled. The others
            // fall through to return false.
            return true;

        } else if (menuItem.getItemId() == R.id.unsubscribe) {

            // The dialog style and icon follow the current dark or light theme.
            new AlertDialog.Builder(activity, ThemeColors.isDarkTheme(activity) ?
                    R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                    .setIcon(ThemeColors.isDarkTheme(activity) ?
                            R.drawable.ic_report_dark :
                            R.drawable.ic_report
                    )
                    .setTitle(R.string.unsubscribe)
                    .setMessage(activity.getString(R.string.unsubscribe_confirmation, selectedFeed.name))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletion runs only on the positive button. This adapter's own lists
                            // are not changed here.
                            FeedUtils.deleteSource(activity, selectedFeed);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();

            return true;

        } else if (menuItem.getItemId() == R.id.delete) {

            // Same confirmation flow, but it names and deletes the header's category snapshot.
            new AlertDialog.Builder(activity, ThemeColors.isDarkTheme(activity) ?
                    R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                    .setIcon(ThemeColors.isDarkTheme(activity) ?
                            R.drawable.ic_report_dark :
                            R.drawable.ic_report
                    )
                    .setTitle(R.string.delete)
                    .setMessage(activity.getString(R.string.delete_confirmation, selectedCategory.name))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            FeedUtils.deleteCategory(activity, selectedCategory);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();

        } else if (menuItem.getItemId() == R.id.rename) {

            // The rename dialog gets the snapshot, whose id and name came from the tapped header's
            // row.
            RenameDialog renameDialog = RenameDialog.newInstance();
            renameDialog.setCategory(selectedCategory);
            renameDialog.show(fragmentManager, RenameDialog.class.getSimpleName());

        } else if (menuItem.getItemId() == R.id.category_notification) {

            // Toggle example: if the list entry is false, the snapshot flips to true, the entry
            // flips to true, and the snapshot then copies the entry. The entry's value decides the
            // final state.
            selectedCategory.favorite = !selectedCategory.favorite;

            for(Category2 category : categories) {

                if (category.id == selectedCategory.id) {

                    category.favorite = !category.favorite;
                    selectedCategory.favorite = category.favorite;

                    break;
                }
            }

            // Each row's muted flag is flipped on its own, so a row that disagreed with its
            // category stays out of step.
            for(Source2 source : feeds) {

                if (source.lastUpdated == selectedCategory.id) {

                    source.muted = !source.muted;
                }
            }
            notifyDataSetChanged();

            // The id and flag are copied to locals so the thread writes the values from this tap
            // even if selectedCategory is replaced before it runs.
            final long categoryId = selectedCategory.id;
            final boolean categoryFavorite = selectedCategory.favorite;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    CategoryContentValues categoryValues = new CategoryContentValues();
                    // Uses the values of selectedCategory taken before the thread was started.
                    categoryValues.setNotification(categoryFavorite);
                    CategorySelection categorySelection = new CategorySelection();
                    categorySelection.whereId(new long[]{categoryId});
                    categoryValues.update(activity.getContentResolver(), categorySelection);
                }
            }).start();

        } else if (menuItem.getItemId() == R.id.sort) {

            // Sorting is delegated. The listener receives only the category id.
            sortListener.onSort(selectedCategory.id);

        } else if (menuItem.getItemId() == R.id.settings) {

            // Opens settings in category mode for the last tapped header.
            showSettings(selectedCategory, null);

        } else if (menuItem.getItemId() == R.id.settings_source) {

            // Opens settings in source mode for the last tapped row.
            showSettings(null, selectedFeed);
        }

        return false;
	}

	/**
	 * Cached child views of an item row, stored in the row's tag by getView.
	 */
	protected class ItemHolder {
		
		public TextView title;
		public ImageView icon;
		public ImageButton optionButton;
		public ImageView notificationIcon;
        public TextView autoMarkReadText;
        public ImageView autoReadabilityIcon;
        public ImageView hideCoverIcon;
	}

    /**
     * Cached child views of a category header. Here the overflow control is a plain ImageView,
     * while the row uses an ImageButton.
     */
    protected class HeaderHolder {

        public TextView title;
        public ImageView overflowButton;
        public ImageView notificationIcon;
        public TextView autoMarkReadText;
        public ImageView autoReadabilityIcon;
        public ImageView hideCoverIcon;

    }

    /**
     * Implemented by the adapter's owner, which receives the id of the category whose header menu
     * chose sort.
     */
    public interface OnSortListener {

        void onSort(long categoryId);
    }
}
