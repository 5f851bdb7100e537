package com.bridatra.palabre.ui.views;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.util.AvatarGenerator;

/**
 * Glide listener for favicon URL loads. On failure it falls back to an avatar generated from the
 * source name.
 */
class SourceImageLoadListener implements RequestListener<String, GlideDrawable> {
    final SourceView sourceView;
    final String sourceName;

    SourceImageLoadListener(SourceView sourceView, String sourceName) {
        this.sourceView = sourceView;
        this.sourceName = sourceName;
    }

    // Called on error
    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
            boolean isFirstResource) {
        AvatarGenerator.loadAvatar(this.sourceView.getContext(), this.sourceName, new FaviconBitmapCallback(this));
        // Returning true marks the failure as handled, so Glide does not apply its own failure
        // handling to the target.
        return true;
    }

    // Called on ready
    @Override
    public boolean onResourceReady(GlideDrawable resource, String model,
            Target<GlideDrawable> target, boolean isFromMemoryCache,
            boolean isFirstResource) {
        // False lets Glide set the drawable on the target as usual.
        return false;
    }
}
