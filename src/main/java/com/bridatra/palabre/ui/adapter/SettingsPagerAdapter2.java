/*
 * Supplies six settings pages to a pager, each a SettingsFragment built from the SettingsPage that
 * PalabreSettingsActivity maps from the pager position, with a fixed title for each position.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.activity.PalabreSettingsActivity;
import com.bridatra.palabre.ui.fragment.SettingsFragment;

public class SettingsPagerAdapter2 extends FragmentPagerAdapter {

    private final Context context;

    public SettingsPagerAdapter2(final Context context, final FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must stay in step with the title switch below, which covers positions 0 to 5.
        return 6;
    }

    @Override
    public Fragment getItem(final int position) {
        return SettingsFragment.newInstance(PalabreSettingsActivity.SettingsPage.fromPosition(position));
    }

    /**
     * Titles follow position order: syncing, display, quick actions, reading, notifications,
     * other; any other position yields an empty string.
     */
    @Override
    public CharSequence getPageTitle(final int position) {
        switch (position) {
            case 0: return context.getString(R.string.syncing);
            case 1: return context.getString(R.string.display);
            case 2: return context.getString(R.string.quick_actions);
            case 3: return context.getString(R.string.reading);
            case 4: return context.getString(R.string.notifications);
            case 5: return context.getString(R.string.other);
        }
        return "";
    }
}
