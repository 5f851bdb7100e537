/*
 * A Glide listener for the image viewer that hides its progress view once the image is ready;
 * after a failure the progress view stays visible.
 */
package com.bridatra.palabre.ui.activity;

import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ImageLoadListener implements RequestListener<Object, GlideDrawable> { final ImageViewerActivity imageViewer; ImageLoadListener(ImageViewerActivity imageViewer) { this.imageViewer=imageViewer; }

        @Override
        public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
            // Returning false from both callbacks lets Glide go on to deliver the image or the
            // failure to the target as usual.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            imageViewer.progressView.setVisibility(View.GONE);
            return false;
        }
    }
