package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * Both outcomes of the article-image load of a Widget42 share: the share card is made with the image, or without
 * it when the load failed, and sent.
 */
public class ImageLoadFailedListener extends ShareImageFailedListener {

    private final Bitmap sourceIcon;

    public ImageLoadFailedListener(Widget42 widget, Intent shareIntent, Context context, ArticleCursor articleCursor, Bitmap sourceIcon) {
        super(widget, context, articleCursor, shareIntent);
        this.sourceIcon = sourceIcon;
    }

    @Override
    protected void loaded(Bitmap image) {
        widget.sendShareImage(context, articleCursor, shareIntent, sourceIcon, image);
    }
}
