/*
 * Click handler that calls the fragment's openSource and does not use the clicked view.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {


    final ArticleFragment fragment;

    ReloadClickListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openSource();
    }
}
