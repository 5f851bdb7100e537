/*
 * On click, asks the article list shown on the view pager's current page to confirm marking all
 * its articles read.
 */
package com.bridatra.palabre.ui.activity;

import android.view.View;

import com.bridatra.palabre.ui.fragment.ArticleListFragment;

class CurrentFragmentClickListener implements View.OnClickListener { final MainActivity mainActivity; CurrentFragmentClickListener(MainActivity activity) { this.mainActivity=activity; }

        @Override
        public void onClick(View v) {
            // The adapter, the pager and the fragment at that position may each be missing, and in
            // that case the click does nothing.
            if (mainActivity.pagerAdapter != null && mainActivity.viewPager != null) {
                ArticleListFragment fragment = mainActivity.pagerAdapter.findFragmentByPosition(mainActivity.viewPager.getCurrentItem());
                if (fragment != null)
                    fragment.confirmMarkAllRead();
            }
        }
    }
