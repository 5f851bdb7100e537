/*
 * Serves pager pages from a cursor with native ads mixed in. The MoPubStreamAdPlacer maps each
 * adapter position either to an ad, shown as an AdFragment, or to the cursor row it stands for,
 * and the subclass builds the article Fragment from that row. Whenever a non-null cursor is set,
 * the ad placer's item count is set to the cursor's row count. Each instantiated page object is
 * mapped to its row _ID, with ads mapped to -1, so getItemPosition can report where a page moved
 * after a data change.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.ui.fragment.AdFragment;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;

import java.util.HashMap;

public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "h";

    /**
     * callback to create a Fragment corresponding to a particular item
     */
    public abstract Fragment createFragment(Context ctx, Cursor cursor);

    protected Context context;
    protected Cursor cursor;
    protected boolean dataValid;
    protected int idColumn;

    /**
     * Maps each page object to its row _ID; ad pages map to -1.
     */
    protected HashMap<Object, Integer> objectToItemId;
    /**
     * Maps a row _ID to an adapter position; while this stays null, getItemPosition reports
     * POSITION_NONE for every page.
     */
    protected SparseIntArray idToPosition;

    /**
     * Position whose next destroyItem call is skipped once; -1 means none.
     */
    private int ignoredPosition = -1;
    private MoPubStreamAdPlacer adPlacer;
    private final MoPubStaticNativeAdRenderer adRenderer;
    private final OnPrimaryItemListener primaryItemListener;

    /**
     * A listener to invoke when the primary item has changed.
     */
    public interface OnPrimaryItemListener {
        public void onPrimaryItemChanged(int position);
    }


    public CursorPagerAdapter(Context ctx, FragmentManager fm, Cursor c, MoPubStreamAdPlacer adPlacer, MoPubStaticNativeAdRenderer adRenderer, OnPrimaryItemListener primaryItemListener) {
        super(fm);
        // Assigned before initCursor, because initCursor calls setItemCount on the ad placer.
        this.adPlacer = adPlacer;
        initCursor(ctx, c);
        this.adRenderer = adRenderer;
        this.primaryItemListener = primaryItemListener;
    }

    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor;

        // For the same cursor nothing changes, and null is returned so changeCursor closes
        // nothing.
        if (newCursor == this.cursor) {
            return null;
        }

        oldCursor = this.cursor;
        this.cursor = newCursor;

        if (newCursor != null) {
            idColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
        } else {
            idColumn = -1;
            dataValid = false;
        }

        // Only a non-null cursor updates the ad placer and notifies; a null cursor just makes
        // getCount return 0 from then on.
        if (dataValid) {
            adPlacer.setItemCount(this.cursor.getCount());
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    public long getItemId(int position) {
        // is this an ad position?
        if (adPlacer.isAd(position)) {
            return -1;
        }

        if (dataValid) {
            // Converts the ad-adjusted position to a cursor row, e.g. with one ad placed before
            // it, pager position 4 reads row 3. The cast below requires the cursor to be an
            // ArticleCursor.
            cursor.moveToPosition(adPlacer.getOriginalPosition(position));
            return ((ArticleCursor)cursor).getId();
        } else {
            return -1;
        }
    }

    void initCursor(Context ctx, Cursor c) {

        objectToItemId = new HashMap<Object, Integer>();

        boolean cursorPresent = c != null;
        this.cursor = c;
        dataValid = cursorPresent;
        context = ctx;
        idColumn = cursorPresent ? c.getColumnIndexOrThrow(BaseColumns._ID) : -1;

        if (dataValid) {
            adPlacer.setItemCount(this.cursor.getCount());
        }
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Makes the next destroyItem at this position a no-op, which keeps that page's fragment and
     * its id mapping.
     */
    public void setIgnoredPosition(int position) {
        ignoredPosition = position;
        notifyDataSetChanged(); // necessary 'cause otherwise getItemPosition will never be called
    }

    private Object currentPrimaryItem;

    public Object getPrimaryItem() {
        return currentPrimaryItem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position != ignoredPosition) {
            objectToItemId.remove(object);

            // An IllegalStateException from the superclass is swallowed; by then the mapping entry
            // has already been removed.
            try {
                super.destroyItem(container, position, object);
            } catch (IllegalStateException e) {
                // ignored
            }

        } else {
            ignoredPosition = -1;
        }
    }

    @Override
    public int getCount() {
        if (dataValid) {
            // Returns the row count plus the ads placed among the rows.
            return adPlacer.getAdjustedCount(cursor.getCount());
        } else {
            return 0;
        }
    }

    /**
     * Ads are requested for a five-position window around the page before the position is checked
     * for an ad, e.g. position 0 asks for -2 to 2.
     */
    @Override
    public Fragment getItem(int position) {
        // handle stream ads by calling the ad placer
        adPlacer.placeAdsInRange(position - 2, position + 2);

        // if the position is an ad, create an AdFragment
        if (adPlacer.isAd(position)) {
            AdFragment adFragment = AdFragment.newInstance(position);
            adFragment.setAdPlacer(adPlacer);
            adFragment.setAdRenderer(adRenderer);
            return adFragment;
        }

        if (dataValid) {
            cursor.moveToPosition(adPlacer.getOriginalPosition(position));
            return createFragment(context, cursor);
        } else {
            return null;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        Integer id = objectToItemId.get(object);

        if (id != null && idToPosition != null) {
            // Pages with no entry, or whose id isn't in idToPosition, get POSITION_NONE, which
            // makes the pager destroy and rebuild them.
            return idToPosition.get(id, POSITION_NONE);
        }

        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Ad pages need no cursor row, so they are mapped to -1 before the dataValid check.
        if (adPlacer.isAd(position)) {
            int id = -1;

            Object object = super.instantiateItem(container, position);
            objectToItemId.put(object, id);

            return object;
        }

        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!cursor.moveToPosition(adPlacer.getOriginalPosition(position))) {
            throw new IllegalStateException("couldn't move cursor to position " + position + "/" + adPlacer.getOriginalPosition(position));
        }

        // This _ID is what getItemPosition later looks up in idToPosition.
        int id = cursor.getInt(idColumn);

        Object object = super.instantiateItem(container, position);
        objectToItemId.put(object, id);

        return object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Stored for getPrimaryItem. The listener is told of every setPrimaryItem call, including
        // repeats of the same position.
        currentPrimaryItem = object;

        if (primaryItemListener != null) {
            primaryItemListener.onPrimaryItemChanged(position);
        }
    }

}
