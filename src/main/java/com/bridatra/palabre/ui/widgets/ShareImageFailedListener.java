package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * The source icon of a shared article could not be loaded: go on without it.
 */
public class ShareImageFailedListener extends SimpleTarget<Bitmap> {

    private final Widget42 widget;
    private final Context context;
    private final ArticleCursor articleCursor;
    private final Intent shareIntent;

    public ShareImageFailedListener(Widget42 widget, Context context, ArticleCursor articleCursor, Intent shareIntent) {
        this.widget = widget;
        this.context = context;
        this.articleCursor = articleCursor;
        this.shareIntent = shareIntent;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        widget.shareWithImage(context, articleCursor, shareIntent, null);
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        // ShareImageReadyListener has taken the icon.
    }
}
