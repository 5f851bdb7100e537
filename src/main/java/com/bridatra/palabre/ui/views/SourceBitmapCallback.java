package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.util.AvatarGenerator;

/**
 * Receives the image found by source name when no URL was given.
 */
class SourceBitmapCallback implements AvatarGenerator.Callback {
    final SourceView view;

    SourceBitmapCallback(SourceView view) {
        this.view = view;
    }

    @Override
    public void onBitmapReady(Bitmap result) {
        // A null favicon, from a layout without the favicon id, drops the bitmap.
        if (view.favicon != null) {
            view.favicon.setImageBitmap(result);
        }
    }
}
