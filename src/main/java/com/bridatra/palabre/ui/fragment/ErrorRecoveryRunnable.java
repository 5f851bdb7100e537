/*
 * Posted to the UI thread after LoadPageRunnable fails: it requests a layout refresh first, then
 * toggles readability on the fragment.
 */
package com.bridatra.palabre.ui.fragment;

class ErrorRecoveryRunnable implements Runnable {
    final LoadPageRunnable parent;

    ErrorRecoveryRunnable(LoadPageRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.fragment.postLayoutRefresh();
        parent.fragment.toggleReadability();
    }
}
