/*
 * Callback interface for signalling that loading has finished.
 */
package com.bridatra.palabre.ui.views;

public interface LoadingFinishedListener {
    void onFinished();
}
