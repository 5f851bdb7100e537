package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;

import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * The listener of a Widget42 share's source-icon load: the loaded icon goes on to the article image.
 */
public class ShareImageReadyListener extends ShareImageFailedListener {

    public ShareImageReadyListener(Widget42 widget, Context context, ArticleCursor articleCursor, Intent shareIntent) {
        super(widget, context, articleCursor, shareIntent);
    }
}
