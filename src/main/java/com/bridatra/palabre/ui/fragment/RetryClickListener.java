/*
 * Click handler that retries by toggling the fragment's readability mode, the same call
 * ErrorRecoveryRunnable makes after a failed load.
 */
package com.bridatra.palabre.ui.fragment;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final ArticleFragment fragment;

    RetryClickListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleReadability();
    }
}
