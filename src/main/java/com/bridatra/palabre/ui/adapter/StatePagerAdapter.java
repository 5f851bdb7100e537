/*
 * Pager adapter that creates page fragments on demand and keeps the state of pages it removes. Two
 * lists indexed by position hold the live fragments and the saved states of destroyed ones, with
 * null in empty slots. The ViewPager calls startUpdate, then instantiateItem and destroyItem, then
 * setPrimaryItem and finishUpdate. Adds and removes go into one transaction that opens on first
 * need and is committed in finishUpdate. saveState and restoreState carry both lists across a
 * restart under a "states" array and per-position "f<index>" fragment keys.
 */
package com.bridatra.palabre.ui.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.palabre.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class StatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Null between updates; set by the first add or remove and cleared again by finishUpdate.
     */
    private FragmentTransaction currentTransaction = null;
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment currentPrimary = null;

    public StatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * Subclasses supply a new fragment for a position; it is only called when no live fragment
     * occupies that slot.
     */
    public abstract Fragment createFragment(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = createFragment(position);
        // A page destroyed at position 3 and later rebuilt there starts from the state saved in
        // destroyItem. The entry stays in the list afterwards.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so set() works: with 2 slots and position 4, nulls fill slots 2 to 4
        // before slot 4 is set.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden, with no menu and not user-visible; setPrimaryItem turns these on
        // for the current page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // Tags look like "fspa:4", tied to the position, not to the content.
        currentTransaction.add(container.getId(), fragment, makeTag(position));

        return fragment;
    }

    public String makeTag(int position) {
        return "fspa:" + position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        if (AppLog.isDebugEnabled()) AppLog.debug("FragmentStatePagerAdapter", "Removing item #" + position + ": f=" + object + " v=" + fragment.getView());
        // Same null padding as instantiateItem, so a position past the list's end can still be
        // stored.
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // The state is saved before the remove is queued, while the fragment is still attached to
        // the manager.
        savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
        // Clearing the slot makes the next instantiateItem at this position create a fresh
        // fragment and hand it the saved state.
        fragments.set(position, null);

        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary page changes. The previous page loses menu and visibility,
        // and a null object simply clears the primary.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets the commit proceed even after the host has saved its
            // state. executePendingTransactions then applies the adds and removes before this
            // method returns.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page belongs to a view only if that view is the fragment's own root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // Returns null when there are neither saved states nor live fragments.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i=0; i<fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // Keys are "f" plus the position, e.g. "f2"; restoreState parses the number back
                // out of them.
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle, and anything held before is dropped.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i=0; i<fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // "states" does not start with "f", so only fragment keys reach the parse; "f2"
                // yields index 2.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored pages start with no menu, and setPrimaryItem turns it back on
                        // for the current one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Log.w("FragmentStatePagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
