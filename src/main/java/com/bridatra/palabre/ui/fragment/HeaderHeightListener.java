/*
 * On every global layout, reports the height of the scroll view's first child to the fragment's
 * sizeHelper, so the content height follows layout changes.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.ViewTreeObserver;

class HeaderHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ArticleFragment fragment;

    HeaderHeightListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        fragment.sizeHelper.setContentHeight(fragment.scrollView.getChildAt(0).getHeight());
    }
}
