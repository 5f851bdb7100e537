package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * The source icon of a shared article is loaded: go on with the article image.
 */
public class ShareImageReadyListener implements RequestListener<String, Bitmap> {

    private final Widget42 widget;
    private final Context context;
    private final ArticleCursor articleCursor;
    private final Intent shareIntent;

    public ShareImageReadyListener(Widget42 widget, Context context, ArticleCursor articleCursor, Intent shareIntent) {
        this.widget = widget;
        this.context = context;
        this.articleCursor = articleCursor;
        this.shareIntent = shareIntent;
    }

    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
        // The target (ShareImageFailedListener) goes on without the icon.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        widget.shareWithImage(context, articleCursor, shareIntent, resource);
        return true;
    }
}
