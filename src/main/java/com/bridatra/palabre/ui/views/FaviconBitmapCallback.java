/*
 * Puts a generated avatar bitmap into the favicon of the SourceView that the wrapped
 * SourceImageLoadListener holds, reaching it through that listener.
 */
package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.util.AvatarGenerator;

class FaviconBitmapCallback implements AvatarGenerator.Callback {
    final SourceImageLoadListener sourceListener;

    FaviconBitmapCallback(SourceImageLoadListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    @Override
    public void onBitmapReady(Bitmap image) {
        // The favicon view may be null, and then the bitmap is dropped.
        if (this.sourceListener.sourceView.favicon != null) {
            this.sourceListener.sourceView.favicon.setImageBitmap(image);
        }
    }
}
