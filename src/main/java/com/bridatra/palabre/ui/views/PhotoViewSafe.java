/*
 * A PhotoView that clears its image when detached from the window and ignores later calls that set
 * an image.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewSafe extends PhotoView {

    public PhotoViewSafe(Context context) {
        super(context);
    }

    public PhotoViewSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoViewSafe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Becomes true on the first detach and is never reset, so a view attached again shows no new
     * images.
     */
    private boolean detached;

    @Override
    protected void onDetachedFromWindow() {
        // Release the image and ignore any image set after detaching
        setImageDrawable(null);
        // Set after the clearing call, because setImageDrawable(null) would be skipped once the
        // flag is true.
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!detached) {
            super.setImageDrawable(drawable);
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (!detached) {
            super.setImageResource(resId);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        if (!detached) {
            super.setImageURI(uri);
        }
    }
}
