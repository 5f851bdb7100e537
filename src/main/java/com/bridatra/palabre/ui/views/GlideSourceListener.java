package com.bridatra.palabre.ui.views;

import com.bridatra.palabre.util.AvatarGenerator;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Listener for the source icon request; on failure it falls back to loading an image by source
 * name.
 */
class GlideSourceListener implements RequestListener<String, GlideDrawable> {
    final SourceView view;
    final String sourceName;

    GlideSourceListener(SourceView view, String sourceName) {
        this.view = view;
        this.sourceName = sourceName;
    }

    /**
     * Starts a background avatar load for sourceName, delivered through
     * FallbackBitmapCallback, and returns true.
     */
    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        //Upon failing to load the source URL, try to see if we can load a generic one
        AvatarGenerator.loadAvatar(view.getContext(), sourceName, new FallbackBitmapCallback(this));
        return true;
    }

    /**
     * Success passes the resource through unchanged and returns false.
     */
    @Override
    public boolean onResourceReady(GlideDrawable resource, String model,
            Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
        return false;
    }
}
