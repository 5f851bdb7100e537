package com.bridatra.palabre.ui.views;

import com.bridatra.palabre.util.BackgroundExecutor;

/**
 * Listener for the source icon request; on failure it falls back to loading an image by source
 * name.
 */
class GlideSourceListener implements com.bumptech.glide.h.h<String, com.bumptech.glide.d.d.b.b_2> {
    final SourceView view;
    final String sourceName;

    GlideSourceListener(SourceView view, String sourceName) {
        this.view = view;
        this.sourceName = sourceName;
    }

    /**
     * Starts a background image load keyed by sourceName, delivered through
     * FallbackBitmapCallback, and returns true.
     */
    @Override
    public boolean a(Exception e, String model, com.bumptech.glide.h.b.k<com.bumptech.glide.d.d.b.b_2> target, boolean isFirstResource) {
        //Upon failing to load the source URL, try to see if we can load a generic one
        BackgroundExecutor.loadImage(view.getContext(), sourceName, new FallbackBitmapCallback(this));
        return true;
    }

    /**
     * Success passes the resource through unchanged and returns false.
     */
    @Override
    public boolean a(com.bumptech.glide.d.d.b.b_2 resource, String model,
            com.bumptech.glide.h.b.k<com.bumptech.glide.d.d.b.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
        return false;
    }
}
