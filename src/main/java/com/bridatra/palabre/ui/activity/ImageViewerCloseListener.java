/*
 * Closes the image viewer on click by finishing its activity, the same action as
 * ImageViewerBackListener.
 */
package com.bridatra.palabre.ui.activity;

import android.view.View;

class ImageViewerCloseListener implements View.OnClickListener { final ImageViewerActivity imageViewer; ImageViewerCloseListener(ImageViewerActivity imageViewer) { this.imageViewer=imageViewer; }

            @Override
            public void onClick(View v) {
                imageViewer.finish();
            }
        }
