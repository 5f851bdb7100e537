/*
 * Closes the image viewer on click by finishing its activity, the same action as
 * ImageViewerCloseListener.
 */
package com.bridatra.palabre.ui.activity;

import android.view.View;

class ImageViewerBackListener implements View.OnClickListener { final ImageViewerActivity imageViewer; ImageViewerBackListener(ImageViewerActivity imageViewer) { this.imageViewer=imageViewer; }

            @Override
            public void onClick(View v) {
                imageViewer.finish();
            }
        }
