/*
 * Pager adapter for the keyword filter screen. Position i maps to the i-th KeywordType, which
 * supplies both its fragment and its tab title.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bridatra.palabre.R;
import com.bridatra.palabre.provider.widgets.keyword.KeywordType;
import com.bridatra.palabre.ui.fragment.KeywordFragments;

/**
 * One page of keywords per KeywordType, in the type's declaration order.
 */
public class FilterPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public FilterPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // values() is in declaration order on every call, so each position always maps to the same
        // type.
        return KeywordFragments.newInstance(KeywordType.values()[position]);
    }

    @Override
    public int getCount() {
        return KeywordType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // MUTE gets the mute title, and every other type gets the notify title.
        return context.getString(KeywordType.values()[position] == KeywordType.MUTE ? R.string.keywords_mute : R.string.keywords_notify);
    }
}
