/*
 * Turns list scroll events into a show/hide signal: onScroll measures how far the first visible
 * row moved since the previous call and passes that change to handleDelta, which calls setHidden
 * on the handler once the move is large enough.
 */
package com.bridatra.palabre.ui.views;

import android.view.View;
import android.widget.AbsListView;

public class ScrollDirectionListener implements AbsListView.OnScrollListener {

	private static final String TAG = "a";

	private int firstVisibleItem;
	private int firstItemTop;

	private final ScrollHandler directionCallback;

	private boolean hasScrolled;

	private final boolean inverted;

	public ScrollDirectionListener(ScrollHandler directionCallback, boolean inverted) {
		this.directionCallback = directionCallback;
		this.inverted = inverted;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		int firstVisibleItemTop = 0;

		View childView = view.getChildAt(0);
		if (childView != null) {
			firstVisibleItemTop = childView.getTop();
		}

		// Same first row: delta is the change of its top offset. When the first row changed, a
		// fixed 2 is used instead, just above the threshold of 1; a later index gives -2, an
		// earlier one +2.
		if (this.firstVisibleItem == firstVisibleItem) {
			handleDelta(firstVisibleItemTop - firstItemTop);
		} else if (firstVisibleItem > this.firstVisibleItem) {
			handleDelta(-2);
		} else {
			handleDelta(2);
		}

		this.firstVisibleItem = firstVisibleItem;
		firstItemTop = firstVisibleItemTop;
	}

	public void handleDelta(int delta) {
		// Skips moves of 1 px or less and the very first call, whose delta is taken against the
		// initial zero fields. Not inverted: delta -5 gives setHidden(false) and +5 gives
		// setHidden(true); inverted swaps them.
		if (Math.abs(delta) > 1 && hasScrolled) {
			boolean goingDown = delta < 0;
			directionCallback.setHidden( goingDown ^ !inverted);
		}

		hasScrolled = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
