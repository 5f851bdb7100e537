package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * The listener of a Widget42 share's article-image load: the share card is made with the loaded image.
 */
public class ImageLoadSuccessListener extends ImageLoadFailedListener {

    public ImageLoadSuccessListener(Widget42 widget, Intent shareIntent, Context context, ArticleCursor articleCursor, Bitmap sourceIcon) {
        super(widget, shareIntent, context, articleCursor, sourceIcon);
    }
}
