package com.bridatra.palabre.ui.activity;

import android.view.View;

import com.bumptech.glide.i_2;

/**
 * Shares the image viewer's current imageUrl together with its shareText.
 */
class ShareImageClickListener implements View.OnClickListener { final ImageViewerActivity imageViewer; ShareImageClickListener(ImageViewerActivity imageViewer) { this.imageViewer=imageViewer; }

        @Override
        public void onClick(View v) {
            // Load the image as a bitmap at its original size, then share it
            i_2.a(imageViewer).a(imageViewer.imageUrl).l().a(new ShareBitmapListener(this)).c(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }
