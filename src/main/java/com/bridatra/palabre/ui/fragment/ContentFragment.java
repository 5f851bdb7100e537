/*
 * Shows the current extension's sources under sticky category headers, with a fixed "All" row on
 * top, and broadcasts the user's pick over EventBus. onCreateView reads the extension's content
 * authority into accountKey and starts loader 1. CategoryListLoader then delivers a Catalog to
 * onLoadFinished, which hands it to showSources to rebuild the list. A SearchEvent switches to
 * another extension and restarts the loader. The selection lives in three places: the adapter's
 * selected url and id, the All row's check icon, and the All row's label color. Every click
 * handler updates all three together.
 */
package com.bridatra.palabre.ui.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Loader;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.ArticleRef;
import com.bridatra.palabre.core.event.SearchEvent;
import com.bridatra.palabre.core.sort.CategorySort;
import com.bridatra.palabre.data.Catalog;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.loader.CategoryListLoader;
import com.bridatra.palabre.ui.adapter.StickyFeedAdapter;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.util.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContentFragment extends Fragment implements LoaderManager.LoaderCallbacks {

	private static final String TAG = "g";

	/**
	 * Initial selection passed to newInstance. Null or -1 for both ids means nothing is
	 * preselected, so the All row starts checked. Both ids are read only on the first load.
	 */
	private Long categoryId;
	private Long sourceId;
	private StickyListHeadersListView sourceList;
	/**
	 * Content authority of the current extension, handed to CategoryListLoader. A SearchEvent
	 * naming another extension replaces it.
	 */
	private String accountKey;
	private List<Source2> sources;
	private StickyFeedAdapter adapter;
	private ImageView checkIcon;
	private LayoutInflater layoutInflater;
	private TextView allLabel;
	/**
	 * Set after the first showSources, so the preselection from categoryId and sourceId is applied
	 * once only. Later reloads start with no source selected.
	 */
	private boolean initialized;

	public static final ContentFragment newInstance(Long categoryId, Long sourceId) {
		ContentFragment fragment = new ContentFragment();
		fragment.categoryId = categoryId;
		fragment.sourceId = sourceId;
		return fragment;
	}

	/**
	 * Runs on every finished load and builds a fresh adapter each time. The All header view is
	 * inflated only on the first call.
	 */
	public void showSources(Loader<Catalog> loader, Catalog catalog) {
		if (sourceList.getAdapter() != null) {
			sourceList.getWrappedList().getFirstVisiblePosition();
		}
		sources = catalog.getSources();

		// Placeholders are added to this copy, not to whatever list the catalog returns.
		List<Source2> list = new ArrayList<>(catalog.getSources());
		// add a placeholder entry for every category that has no source yet
		for (Category2 category2: catalog.getCategories()) {
			// A category counts as covered when any source's lastUpdated equals its id. Otherwise
			// a placeholder Source2 carries its id, name and position, so the category still gets
			// a header. Example: with categories 3 and 5 and sources only in 3, one placeholder
			// with lastUpdated 5 is added.
			boolean addCategory = true;
			for (Source2 source2: catalog.getSources()) {
				if (source2.lastUpdated == category2.id) {
					addCategory = false;
					break;
				}
			}
			if (addCategory) {
				Source2 source2 = new Source2();
				source2.lastUpdated = category2.id;
				source2.icon = category2.name;
				source2.sortOrder = category2.position;
				list.add(source2);
			}
		}
		// Collections.sort is stable. Sorting by sortOrder first and then by CategorySort
		// therefore leaves rows that CategorySort ranks equal in their sortOrder order.
		Collections.sort(list, new Comparator<Source2>() {
			@Override
			public int compare(Source2 lhs, Source2 rhs) {
				return lhs.sortOrder - rhs.sortOrder;
			}
		});
		Collections.sort(list, CategorySort.sortComparator(getActivity()));

		adapter = new StickyFeedAdapter(getActivity(), list, R.layout.pick_category_source_header, R.layout.pick_category_source_item);

		// The header count keeps the All row from being added again on later loads. allLabel and
		// checkIcon keep pointing at this first header.
		if (sourceList.getHeaderViewsCount() == 0) {

			View headerView = layoutInflater.inflate(R.layout.pick_category_source_header, null);
			allLabel = (TextView) headerView.findViewById(android.R.id.text1);
			View container = headerView.findViewById(R.id.container);
			this.checkIcon = (ImageView) headerView.findViewById(R.id.selected);

			int darkGreen;
			// A custom primary color wins. Otherwise teal is used on the dark theme and teal_dark
			// on the light one. The same color marks the checked state in every handler.
			if (ThemeColors.isCustomColorsEnabled()) {
				darkGreen = ThemeColors.getPrimaryColor(getActivity());
			}
			else {
				darkGreen = ContextCompat.getColor(getActivity(), (ThemeColors.isDarkTheme(getActivity()) ? R.color.teal : R.color.teal_dark));
			}
			checkIcon.setColorFilter(darkGreen, PorterDuff.Mode.MULTIPLY);

			// With neither a category nor a source preselected, the All row starts checked, with a
			// highlighted background and label.
			if ((categoryId == null || categoryId == -1) && (sourceId == null || sourceId == -1)) {
				this.checkIcon.setVisibility(View.VISIBLE);
				container.setBackgroundColor(ContextCompat.getColor(getActivity(), (ThemeColors.isDarkTheme(getActivity()) ? R.color.black : R.color.white)));

				allLabel.setTextColor(darkGreen);
			}
			allLabel.setText(getString(R.string.all));

			final int finalDarkGreen = darkGreen;
			// Tapping All posts ArticleRef(-1, null) and clears both adapter selections. -1 is the
			// same value the other handlers send for no category.
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkIcon.setVisibility(View.VISIBLE);

					EventBus.getDefault().post(new ArticleRef(-1, null));

					adapter.setSelectedUrl(null);
					adapter.setSelectedId(-1);
					adapter.notifyDataSetChanged();

					allLabel.setTextColor(finalDarkGreen);
				}
			});

			sourceList.addHeaderView(headerView);
		}

		// Cleared on every load. On the first load only, it is then overridden from the
		// constructor ids below.
		adapter.setSelectedUrl(null);
		sourceList.setAdapter(adapter);
		// Picking a source posts its title with category -1, marks that source by title in the
		// adapter and unchecks the All row.
		sourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sourceList.getCheckedItemPosition();
				Source2 source2 = (Source2) sourceList.getItemAtPosition(position);

				EventBus.getDefault().post(new ArticleRef(-1, source2.title));

				adapter.setSelectedUrl(source2.title);
				adapter.setSelectedId(-1);
				checkIcon.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				allLabel.setTextColor(ContextCompat.getColor(getActivity(), (ThemeColors.isDarkTheme(getActivity()) ? R.color.nav_icon_dark : R.color.nav_icon)));
			}
		});
		if (!initialized) {
			// The adapter matches sourceId as a string through its selected url, and categoryId as
			// the selected id, which is -1 when absent.
			adapter.setSelectedUrl(String.valueOf(sourceId));
			adapter.setSelectedId(categoryId != null ? categoryId : -1);
		}
		initialized = true;

		// Tapping a sticky header selects that whole category. headerId goes out as the category
		// id and the source selection is cleared.
		sourceList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {

				EventBus.getDefault().post(new ArticleRef(headerId, null));

				adapter.setSelectedUrl(null);
				adapter.setSelectedId(headerId);
				checkIcon.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();

				allLabel.setTextColor(ContextCompat.getColor(getActivity(), (ThemeColors.isDarkTheme(getActivity()) ? R.color.nav_icon_dark : R.color.nav_icon)));
			}
		});

	}

	@Override
	public Loader<Catalog> onCreateLoader(int id, Bundle args) {
		return new CategoryListLoader(getActivity(), accountKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.layoutInflater = getActivity().getLayoutInflater();

		View root = inflater.inflate(R.layout.fragment_widget_conf_list, container, false);
		sourceList = (StickyListHeadersListView) root.findViewById(R.id.source_list);

		// Without a current extension there is nothing to load. The user is sent to MainActivity
		// and this activity closes, so no loader starts and accountKey stays null.
		if (PalabreApplication.getCurrentExtension() == null) {
			Toast.makeText(getActivity(), R.string.initiate_app_first, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(getActivity(), MainActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
		else {
			accountKey = ExtensionRegistry.getInstance(getActivity()).getExtension(PalabreApplication.getCurrentExtension()).contentAuthority;

			if (TextUtils.isEmpty(accountKey)) {
				accountKey = ExtensionRegistry.getInstance(getActivity()).getExtension(PalabreApplication.getCurrentExtension()).contentAuthority;
			}

			getLoaderManager().initLoader(1, null, this);
		}

		return root;
	}

	/**
	 * The query holds a flattened ComponentName naming the extension to switch to. The selection
	 * resets to All before the reload. checkIcon and adapter are only set by showSources, so a
	 * load must have finished before this event arrives.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SearchEvent event) {
		accountKey = ExtensionRegistry.getInstance(getActivity()).getExtension(ComponentName.unflattenFromString(event.getQuery())).contentAuthority;

		checkIcon.setVisibility(View.VISIBLE);
		adapter.setSelectedId(-1);
		adapter.setSelectedUrl(null);
		EventBus.getDefault().post(new ArticleRef(-1, null));

		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showSources(loader, (Catalog) data);
	}

	/**
	 * Registration lasts only from onStart to onStop, so SearchEvents posted while the fragment is
	 * stopped are not delivered to it.
	 */
	@Override
	public void onStart() {
		EventBus.getDefault().register(this);

		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}
}
