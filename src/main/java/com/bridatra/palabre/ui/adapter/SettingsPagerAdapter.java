/*
 * Pager adapter with two fixed pages. Position 0 is a ContentFragment built from the two ids, and
 * any other position is the full-widget SettingsFragment. Titles come from string resources, and
 * positions outside 0 and 1 get an empty title.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.activity.PalabreSettingsActivity;
import com.bridatra.palabre.ui.fragment.ContentFragment;
import com.bridatra.palabre.ui.fragment.SettingsFragment;

public class SettingsPagerAdapter extends FragmentPagerAdapter {

    private final Long firstId;
    private final Long secondId;
    private final Context context;

    public SettingsPagerAdapter(Context context, FragmentManager fm, final Long firstId, final Long secondId) {
        super(fm);
        this.context = context;
        this.firstId = firstId;
        this.secondId = secondId;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int pos) {
        if (pos == 0)
            return ContentFragment.newInstance(firstId, secondId);
        else
            return SettingsFragment.newInstance(PalabreSettingsActivity.SettingsPage.FULL_WIDGET);

    }

    @Override
    public CharSequence getPageTitle(int pos) {
        switch (pos) {
            case 0:
                return context.getString(R.string.content);
            case 1:
                return context.getString(R.string.action_settings);
            default:
                return "";
        }
    }
}
