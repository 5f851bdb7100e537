package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.util.BitmapCallback;

/**
 * Receives the image found by source name when no URL was given.
 */
class SourceBitmapCallback implements BitmapCallback {
    final SourceView view;

    SourceBitmapCallback(SourceView view) {
        this.view = view;
    }

    @Override
    public void onBitmapLoaded(Bitmap result) {
        // A null icon, from a layout without the favicon id, drops the bitmap.
        if (view.icon != null) {
            view.icon.setImageBitmap(result);
        }
    }
}
