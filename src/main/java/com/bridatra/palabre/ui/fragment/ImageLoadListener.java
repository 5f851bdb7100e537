/*
 * Glide request listener for a single article image view. A failed load hides that view, and a
 * successful load changes nothing.
 */
package com.bridatra.palabre.ui.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ImageLoadListener implements RequestListener<String, Bitmap> {

    final ArticleFragment fragment;
    final ImageView imageView;

    ImageLoadListener(ArticleFragment fragment, ImageView imageView) {
        this.fragment = fragment;
        this.imageView = imageView;
    }

    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
        imageView.setVisibility(View.GONE);
        // Returning false lets Glide go on with its usual failure handling on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        // Returning false lets Glide set the bitmap on the target itself.
        return false;
    }
}
