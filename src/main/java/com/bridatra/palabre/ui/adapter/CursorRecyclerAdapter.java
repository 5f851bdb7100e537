/*
 * Feeds a RecyclerView from a Cursor: each position is a cursor row that the subclass binds
 * through bindCursor, and the row _ID serves as the item id. Two observers registered on the
 * current cursor keep the adapter live. DataObserver re-reads the row count and notifies on
 * change, and marks all rows removed on invalidation, while ChangeObserver forwards content
 * changes to onContentChanged. swapCursor moves both observers to the new cursor; changeCursor
 * also closes the old one, and changeCursor is what CursorFilter calls.
 */
package com.bridatra.palabre.ui.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * RecyclerView.Adapter equivalent of android.widget.CursorAdapter
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends
		RecyclerView.Adapter<VH> implements Filterable, CursorFilter.CursorFilterCallbacks {

	private boolean dataValid;

	/**
	 * Cached row count, refreshed in setCursor, in swapCursor and in DataObserver.onChanged.
	 */
	private int rowCount;
	private int rowIdColumn;
	private Cursor cursor;

	private ChangeObserver changeObserver;
	private DataSetObserver notifyingObserver;

	private FilterQueryProvider filterQueryProvider;
	private CursorFilter cursorFilter;

	public CursorRecyclerAdapter(Cursor cursor) {
		setCursor(cursor);
	}


	@Override
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		if (filterQueryProvider != null) {
			return filterQueryProvider.runQuery(constraint);
		}

		// Without a provider the current cursor is returned, and CursorFilter then leaves it
		// unchanged.
		return cursor;
	}

	public abstract void bindCursor(VH avh, Cursor cursor);

	/**
	 * Empty hook, run on the Handler's thread each time the cursor's content observer fires.
	 */
	protected void onContentChanged() {
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor == null ? "" : cursor.toString();
	}

	@Override
	public Cursor getCursor() {
		return cursor;
	}

	void setCursor(Cursor inCursor) {
		final boolean cursorPresent = inCursor != null;
		cursor = inCursor;
		dataValid = cursorPresent;
		rowIdColumn = cursorPresent ? inCursor
				.getColumnIndexOrThrow(BaseColumns._ID) : -1;
		// Fresh observers replace any earlier ones without unregistering them; swapCursor reuses
		// the existing pair instead of creating new ones.
		changeObserver = new ChangeObserver();
		notifyingObserver = new DataObserver();
		rowCount = cursorPresent ? inCursor.getCount() : 0;
		if (cursorPresent) {
			if (changeObserver != null) {
				inCursor.registerContentObserver(changeObserver);
			}
			if (notifyingObserver != null) {
				inCursor.registerDataSetObserver(notifyingObserver);
			}
		}
	}

	public Cursor swapCursor(Cursor inCursor) {
		if (inCursor == cursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		// Taken before the swap, because a null new cursor needs the old count for
		// notifyItemRangeRemoved, e.g. 12 rows removed starting at 0.
		int oldCount = getItemCount();
		if (oldCursor != null) {
			if (changeObserver != null) {
				oldCursor.unregisterContentObserver(changeObserver);
			}
			if (notifyingObserver != null) {
				oldCursor.unregisterDataSetObserver(notifyingObserver);
			}
		}
		cursor = inCursor;
		if (cursor != null) {
			if (changeObserver != null) {
				inCursor.registerContentObserver(changeObserver);
			}
			if (notifyingObserver != null) {
				inCursor.registerDataSetObserver(notifyingObserver);
			}
			rowIdColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
			rowCount = cursor.getCount();
			dataValid = true;
			notifyDataSetChanged();
		} else {
			rowIdColumn = -1;
			dataValid = false;
			notifyItemRangeRemoved(0, oldCount);
		}

		return oldCursor;
	}

	@Override
	public Filter getFilter() {
		if (cursorFilter == null) {
			cursorFilter = new CursorFilter(this);
		}
		return cursorFilter;
	}

	@Override
	public int getItemCount() {
		if (dataValid && cursor != null) {
			return rowCount;
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		if (dataValid && cursor != null) {
			if (cursor.moveToPosition(position)) {
				return cursor.getLong(rowIdColumn);
			} else {
				// A row that can't be reached yields id 0, as does an invalid cursor.
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (!dataValid) {
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		}
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}

		bindCursor(holder, cursor);
	}


	private class ChangeObserver extends ContentObserver {


		public ChangeObserver() {
			// new Handler() binds to the Looper of the constructing thread, so the adapter must be
			// built on a thread that has a Looper, such as the main thread.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	}

	private class DataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			rowCount = cursor != null ? cursor.getCount() : 0;
			dataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			// Read before dataValid is cleared, because afterwards getItemCount would return 0.
			int removedCount = getItemCount();
			dataValid = false;
			notifyItemRangeRemoved(0, removedCount);
		}
	}
}
