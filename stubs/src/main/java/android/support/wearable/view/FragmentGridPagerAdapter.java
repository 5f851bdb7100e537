// Stands in for the Wear support library's FragmentGridPagerAdapter (android.support.wearable isn't served): a grid of
// pages, one fragment a cell, that GridViewPager shows one at a time.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the cell's fragment into the pager in place of the one shown before. */
    void show(ViewGroup pager, int row, int column) {
        fragmentManager.beginTransaction().replace(pager.getId(), getFragment(row, column)).commitAllowingStateLoss();
    }
}
