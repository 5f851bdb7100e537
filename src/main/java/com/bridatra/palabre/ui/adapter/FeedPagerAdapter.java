/*
 * Builds the feed pager's pages as ArticleListFragments. Position 0 is the combined "all" page;
 * each later position is one category, or in source mode one source of the category whose id was
 * passed in. createArguments derives each page's category, source and oldest_first from the same
 * flags that isNewestFirst and isHideRead read and that the toggle methods flip. Fragments are
 * tracked by position in fragments2 as they are created, instantiated and destroyed.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.ui.fragment.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedPagerAdapter  extends StatePagerAdapter {

    private final String tag = FeedPagerAdapter.class.getSimpleName();

    private final Context context;
    private final FragmentManager fragmentManager2;
    /**
     * Maps position to fragment; createFragment and instantiateItem fill it, and destroyItem
     * clears entries.
     */
    private Map<Integer, Fragment> fragments2 = new HashMap<Integer, Fragment>();
    /**
     * The category whose id matched in the constructor, or null when none did.
     */
    private Category2 category;

    private int count;
    private List<Category2> categories = null;
    private List<Source2> sources = null;
    private DisplayMode displayMode;

    public enum DisplayMode {
        DISPLAY_CATEGORY,
        DISPLAY_SOURCE;
    }

    /**
     * The page count is the list size plus one for the "all" page, e.g. 3 categories in category
     * mode give 4 pages. In source mode with no matching category, sources stays empty, so only
     * page 0 exists.
     */
    public FeedPagerAdapter(FragmentManager fm, Context context, int size, NavigationDrawerFragment.NavigationItemType type, long id, List<Category2> categories) {
        super(fm);
        this.context = context;
        this.categories = categories;

        for (Category2 c :this.categories) {
            if (c.id == id) {
                category = c;
                break;
            }
        }

        sources = new ArrayList<Source2>();

        if (category!=null) {
            // This shares the category's list, so flips made by toggleSortOrder and toggleHideRead
            // change the Source2 objects themselves.
            sources = category.sources;
        }

        if (type == NavigationDrawerFragment.NavigationItemType.TYPE_CATEGORY) {
            displayMode = DisplayMode.DISPLAY_CATEGORY;
            count = this.categories.size()+1;
        } else {
            displayMode = DisplayMode.DISPLAY_SOURCE;
            count = sources.size()+1;
        }
        this.fragmentManager2 = fm;
    }

    @Override
    public Fragment createFragment(int position) {
        ArticleListFragment fragment = ArticleListFragment.newInstance();
        Bundle args = createArguments(position);
        fragment.setArguments(args);
        fragments2.put(position, fragment);
        // A retained fragment keeps its instance across configuration changes.
        fragment.setRetainInstance(true);
        return fragment;

    }

    public Bundle createArguments(int position) {
        Bundle args = new Bundle();

        // In category mode the order of page 0 comes from the all_newest_first preference, which
        // defaults to true, so oldest_first defaults to false.
        if (position == 0){
            // All categories combined
            args.putBoolean("is_all", true);
            args.putBoolean("is_popular", false);

            if (displayMode.equals(DisplayMode.DISPLAY_CATEGORY)) {
                args.putLong("category", -1);
                args.putBoolean("oldest_first", ! PreferenceManager.getDefaultSharedPreferences(context).getBoolean("all_newest_first", true));
            }
            else {
                // Without a matched category the combined page falls back to all categories,
                // newest first, as isNewestFirst reports.
                args.putLong("category", category != null ? category.id : -1);
                args.putString("source", "");
                args.putBoolean("oldest_first", category != null && ! category.hidden);
            }

        }
        else {
            args.putBoolean("is_all", false);
            args.putBoolean("is_popular", false);

            // Page n maps to list entry n-1, e.g. page 2 reads categories.get(1). A category's
            // hidden flag means newest first, so oldest_first is its negation.
            if (displayMode.equals(DisplayMode.DISPLAY_CATEGORY)) {
                // By category

                args.putLong("category", categories.get(position-1).id);
                args.putBoolean("oldest_first", ! categories.get(position-1).hidden);

            }
            else {
                // By source

                args.putLong("category", category.id);
                // In source mode a source's favorite flag means newest first. category is non-null
                // here, because pages past 0 exist only when sources came from a matched category.
                args.putString("source", sources.get(position - 1).title);
                args.putBoolean("oldest_first", ! sources.get(position - 1).favorite);

            }
        }

        return args;
    }

    /**
     * Returns the fragment for the given position.
     *
     * @param position The requested position
     * @return The requested fragment
     */
    public ArticleListFragment findFragmentByPosition(int position) {
        // Looks up the fragment by the tag "fspa:" plus the position; it returns null when no
        // fragment carries that tag.
        return (ArticleListFragment) fragmentManager2.findFragmentByTag("fspa:" + position);
    }

    /**
     * Mirrors createArguments by returning the flag whose negation was passed as oldest_first. For
     * page 0 in source mode without a matched category it returns true.
     */
    public boolean isNewestFirst(int position) {
        boolean n = true;
        if (position == 0) {
            if (displayMode.equals(DisplayMode.DISPLAY_CATEGORY)) {
                n = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("all_newest_first", true);
            }
            else {
                if (category != null){
                    n = category.hidden;
                }
            }
        }
        else {
            switch (displayMode) {
                case DISPLAY_CATEGORY:
                    n = categories.get(position - 1).hidden;
                    break;
                case DISPLAY_SOURCE:
                    n = sources.get(position - 1).favorite;
                    break;
            }
        }
        return n;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Keeps fragments2 limited to the pages the pager still holds.
        fragments2.remove(position);
    }

    public boolean isHideRead(int position) {
        boolean isHide = false;

        // In category mode, page 0 reads a preference whose key depends on
        // PalabreApplication.isRssActive(), default true. Elsewhere categories use favorite and
        // sources use hidden as the hide-read flag, the reverse of their sort flags.
        if (position == 0){

            if (displayMode.equals(DisplayMode.DISPLAY_CATEGORY)) {
                isHide = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PalabreApplication.isRssActive()
                        ? PrefKeys.SYNC_NOTIFICATION_RSS_KEY
                        : PrefKeys.SYNC_NOTIFICATION_FEEDLY_KEY, true);
            }
            else {
                    if (category!=null) {
                        isHide = category.favorite;
                    }
            }
        }
        else {
            switch (displayMode) {
                case DISPLAY_CATEGORY:
                    isHide = categories.get(position-1).favorite;
                    break;
                case DISPLAY_SOURCE:
                    isHide = sources.get(position - 1).hidden;
                    break;
            }
        }
        return isHide;
    }

    public void toggleSortOrder(int position) {
        if (position == 0){
            // Page 0 in category mode has no flag to flip, because its order lives in a
            // preference. Page 0 in source mode flips category.hidden and returns before any
            // fragment is built.
            if (!displayMode.equals(DisplayMode.DISPLAY_CATEGORY)) {
                category.hidden = !category.hidden;
            }
            return;
        }
        else {
            switch (displayMode) {
                case DISPLAY_CATEGORY:
                    categories.get(position-1).hidden = !categories.get(position-1).hidden;
                    break;
                case DISPLAY_SOURCE:
                    sources.get(position-1).favorite = !sources.get(position-1).favorite;
                    break;
            }
        }

        // Builds a fresh fragment that carries the flipped order and records it in fragments2; its
        // arguments are then set a second time from the same flags.
        Fragment fragment =  createFragment(position);
        if (fragment instanceof ArticleListFragment) {
            Bundle args = createArguments(position);
            fragment.setArguments(args);
        }

    }

    /**
     * Flips the flags that isHideRead reads. createArguments carries no hide-read value, and no
     * fragment is rebuilt here.
     */
    public void toggleHideRead(int position) {
        if (position == 0){
            if (!displayMode.equals(DisplayMode.DISPLAY_CATEGORY)) {
                category.favorite = !category.favorite;
            }
        }
        else {
            switch (displayMode) {
                case DISPLAY_CATEGORY:
                    categories.get(position-1).favorite = !categories.get(position-1).favorite;
                    break;
                case DISPLAY_SOURCE:
                    sources.get(position-1).hidden = !sources.get(position-1).hidden;
                    break;
            }
        }
    }


    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (position == 0)
            return context.getString(R.string.all);

        switch (displayMode) {
            case DISPLAY_CATEGORY:
                // Titles follow the same n-1 mapping as the arguments; page 0 uses the
                // R.string.all text.
                return categories.get(position-1).name;
            case DISPLAY_SOURCE:
                return sources.get(position-1).name;
        }

        return "WTF";

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment the superclass returns under its position, whether or not
        // createFragment made it in this call.
        fragments2.put(position, fragment);
        return fragment;
    }
}
