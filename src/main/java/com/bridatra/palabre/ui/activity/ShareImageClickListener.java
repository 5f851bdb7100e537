package com.bridatra.palabre.ui.activity;

import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Shares the image viewer's current image url together with its link.
 */
class ShareImageClickListener implements View.OnClickListener { final ImageViewerActivity imageViewer; ShareImageClickListener(ImageViewerActivity imageViewer) { this.imageViewer=imageViewer; }

        @Override
        public void onClick(View v) {
            // Load the image as a bitmap at its original size, then share it
            Glide.with(imageViewer).load(imageViewer.url).asBitmap().listener(new ShareBitmapListener(this)).into(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }
