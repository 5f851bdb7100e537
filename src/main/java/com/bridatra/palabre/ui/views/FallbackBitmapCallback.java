package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.util.BitmapCallback;

/**
 * Receives the fallback image after the source URL fails to load.
 */
class FallbackBitmapCallback implements BitmapCallback {
    final GlideSourceListener parent;

    FallbackBitmapCallback(GlideSourceListener parent) {
        this.parent = parent;
    }

    @Override
    public void onBitmapLoaded(Bitmap result) {
        // icon is null only if the layout had no favicon id; the bitmap is then dropped.
        if (parent.view.icon != null) {
            parent.view.icon.setImageBitmap(result);
        }
    }
}
