/*
 * Posted to the UI thread by ArticleLoadTask after a failed load. It runs the fragment's
 * first-update step and toggles readability mode.
 */
package com.bridatra.palabre.ui.fragment;

class ErrorRecoveryTask implements Runnable {
    final ArticleLoadTask task;

    ErrorRecoveryTask(ArticleLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.postFirstUpdate();
        task.fragment.toggleReadability();
    }
}
