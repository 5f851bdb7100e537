/*
 * When run, calls destroyImmediately on the view held by its DestroyWebViewTask.
 */
package com.bridatra.palabre.ui.views;

class DestroyWebViewRunnable implements Runnable {
    final DestroyWebViewTask parent;

    DestroyWebViewRunnable(DestroyWebViewTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.view.destroyImmediately();
    }
}
