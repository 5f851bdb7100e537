/*
 * Loads the readable content if the fragment has none yet, renders it, and posts FadeOutRunnable.
 * On any exception it posts ErrorRecoveryRunnable instead, but only while the fragment is still
 * attached.
 */
package com.bridatra.palabre.ui.fragment;

import android.support.v4.app.FragmentActivity;

class LoadPageRunnable implements Runnable {
    final ArticleFragment fragment;

    LoadPageRunnable(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // readableContent stays in the fragment, so a later run reuses it and skips the load.
            if (fragment.readableContent == null) {
                fragment.loadReadableContent();
            }
            fragment.renderHtml(fragment.readableContent);
            fragment.getActivity().runOnUiThread(new FadeOutRunnable(this));
        } catch (Exception e) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new ErrorRecoveryRunnable(this));
            }
        }
    }
}
