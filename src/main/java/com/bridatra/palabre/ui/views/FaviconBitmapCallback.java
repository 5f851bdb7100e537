package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.sync.BitmapCallback;

/**
 * Puts the FaviconLoader bitmap into the SourceView favicon after its URL load failed.
 */
class FaviconBitmapCallback implements BitmapCallback {
    final SourceImageLoadListener sourceListener;

    FaviconBitmapCallback(SourceImageLoadListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    @Override
    public void onBitmapLoaded(Bitmap image) {
        if (this.sourceListener.sourceView.favicon != null) {
            this.sourceListener.sourceView.favicon.setImageBitmap(image);
        }
    }
}
