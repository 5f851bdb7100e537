/*
 * Lists the keywords of one KeywordType in a RecyclerView, showing an empty view when there are
 * none. onCreateView starts loader 1, a WidgetCursorLoader for that type. onLoadFinished passes
 * the resulting cursor to showKeywords, which copies each row into a WidgetItem and installs a new
 * KeywordAdapter. A WidgetStateEvent carrying the same type restarts the loader. Events arrive
 * only between onStart and onStop, and onStop also asks the adapter to delete a removed keyword.
 */
package com.bridatra.palabre.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.WidgetStateEvent;
import com.bridatra.palabre.data.WidgetItem;
import com.bridatra.palabre.loader.WidgetCursorLoader;
import com.bridatra.palabre.provider.widgets.keyword.KeywordCursor;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.ui.adapter.KeywordAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeywordFragments extends Fragment implements LoaderManager.LoaderCallbacks {

	private static final String TAG = "d";

	private static final String ARG_SOURCE = "source";

	private KeywordType source;

	private RecyclerView keywordsList;
	private LayoutInflater layoutInflater;
	private KeywordAdapter adapter;
	private View emptyView;

	/**
	 * The type is kept on the instance and in the arguments, so it survives re-creation. The
	 * loader queries by it and incoming events are matched against it.
	 */
	public static final KeywordFragments newInstance(KeywordType source) {
		KeywordFragments fragment = new KeywordFragments();
		fragment.source = source;
		Bundle args = new Bundle();
		args.putSerializable(ARG_SOURCE, source);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the type back from the arguments, which is how it is recovered when the fragment is
	 * re-created without newInstance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			source = (KeywordType) getArguments().getSerializable(ARG_SOURCE);
		}
	}

	/**
	 * Needs adapter to be set, so it is only reached from showKeywords or from the adapter's
	 * change listener.
	 */
	private void updateEmptyView() {

		if (adapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
		else {
			emptyView.setVisibility(View.GONE);
		}

	}

	/**
	 * The loader must return a KeywordCursor. Any other cursor throws IllegalStateException
	 * instead of being read.
	 */
	public void showKeywords(Loader<Cursor> loader, Cursor data) {
		if (!(data instanceof KeywordCursor)) {
			throw new IllegalStateException("Cursor should be a KeywordsCursor");
		}
        List<WidgetItem> keywords = new ArrayList<>();
        KeywordCursor cursor = (KeywordCursor) data;
        WidgetItem item = null;

        // Rewinds to before the first row, so every row is read even if the cursor was moved
        // earlier. An empty cursor leaves the list empty, and the empty view is then shown.
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()) {
            item = new WidgetItem(cursor.getId(), cursor.getKeyword(), cursor.getEnabled(), cursor.getType());
            keywords.add(item);
        }

		// A new adapter is built per load. Its listener keeps the empty view in step whenever the
		// adapter reports a change to the keywords.
		adapter = new KeywordAdapter(getActivity(), keywords, getFragmentManager(), new KeywordAdapter.OnKeywordsChangedListener() {
			@Override
			public void onKeywordsChanged() {
				updateEmptyView();
			}
		});
		keywordsList.setAdapter(adapter);

		updateEmptyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new WidgetCursorLoader(getActivity(), source);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		this.layoutInflater = getActivity().getLayoutInflater();

		View content = layoutInflater.inflate(R.layout.fragment_keywords, container, false);

		this.keywordsList = (RecyclerView) content.findViewById(R.id.keywords);
		this.emptyView = content.findViewById(R.id.empty_view);
		getLoaderManager().initLoader(1, null, this);

		keywordsList.setLayoutManager(new LinearLayoutManager(layoutInflater.getContext()));

		return content;
	}

	/**
	 * Only events whose state is this fragment's own type trigger a reload. Events for other types
	 * are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WidgetStateEvent event) {
		if (event.getState() == source) {
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showKeywords(loader, (Cursor) data);
	}

	@Override
	public void onStart() {
		EventBus.getDefault().register(this);

		super.onStart();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);

		// the adapter only exists once the first load has finished
		if (adapter != null) {
			adapter.deleteRemovedKeyword();
		}

		super.onStop();
	}
}
