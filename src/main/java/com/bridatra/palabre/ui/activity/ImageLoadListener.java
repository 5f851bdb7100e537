package com.bridatra.palabre.ui.activity;

import android.view.View;

import com.bumptech.glide.d.d.b.b_2;
import com.bumptech.glide.h.b.k;
import com.bumptech.glide.h.h;

/**
 * Hides the progress bar once the image arrives. On failure the progress bar stays visible.
 */
class ImageLoadListener implements h<Object, b_2> { final ImageViewerActivity imageViewer; ImageLoadListener(ImageViewerActivity imageViewer) { this.imageViewer=imageViewer; }

        @Override
        public boolean a(Exception e, Object model, k<b_2> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean a(b_2 resource, Object model, k<b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
            imageViewer.progressBar.setVisibility(View.GONE);
            return false;
        }
    }
