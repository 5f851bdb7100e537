/*
 * An ImageView that also keeps an image URL string, so callers can record and later read which
 * image a view was given.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWithUrl extends ImageView {

    /**
     * @return the imgUrl
     */
    public String getImgUrl() {
        return imgUrl;
    }


    /**
     * Only stored and read through the accessors. Nothing here checks it against the drawable
     * actually shown.
     */
    private String imgUrl;

    /**
     * @param imgUrl the imgUrl to set
     */
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }


    /**
     * Hands a null Context to ImageView.
     */
    protected ImageViewWithUrl() {
        super(null);
    }

    public ImageViewWithUrl(Context context) {
        super(context);
    }

    public ImageViewWithUrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithUrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
