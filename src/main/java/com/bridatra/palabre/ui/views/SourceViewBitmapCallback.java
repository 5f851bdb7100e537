/*
 * Puts a generated avatar bitmap into the favicon of the SourceView it was built with.
 */
package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.util.AvatarGenerator;

class SourceViewBitmapCallback implements AvatarGenerator.Callback {
    final SourceView sourceView;

    SourceViewBitmapCallback(SourceView sourceView) {
        this.sourceView = sourceView;
    }

    @Override
    public void onBitmapReady(Bitmap image) {
        // If the favicon view is null, the bitmap is simply discarded.
        if (this.sourceView.favicon != null) {
            this.sourceView.favicon.setImageBitmap(image);
        }
    }
}
