package com.bridatra.palabre.ui.views;

import android.graphics.Bitmap;

import com.bridatra.palabre.util.AvatarGenerator;

/**
 * Receives the fallback image after the source URL fails to load.
 */
class FallbackBitmapCallback implements AvatarGenerator.Callback {
    final GlideSourceListener parent;

    FallbackBitmapCallback(GlideSourceListener parent) {
        this.parent = parent;
    }

    @Override
    public void onBitmapReady(Bitmap result) {
        // favicon is null only if the layout had no favicon id; the bitmap is then dropped.
        if (parent.view.favicon != null) {
            parent.view.favicon.setImageBitmap(result);
        }
    }
}
