package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.sync.BitmapCallback;

/**
 * Puts the FaviconLoader bitmap into the favicon when setSource had no image URL.
 */
class SourceViewBitmapCallback implements BitmapCallback {
    final SourceView sourceView;

    SourceViewBitmapCallback(SourceView sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    public void onBitmapLoaded(Bitmap image) {
        if (this.sourceView.favicon != null) {
            this.sourceView.favicon.setImageBitmap(image);
        }
    }
}
