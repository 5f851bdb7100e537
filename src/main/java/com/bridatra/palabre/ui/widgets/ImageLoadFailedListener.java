package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * The image of a shared article could not be loaded: the share card goes without it.
 */
public class ImageLoadFailedListener extends SimpleTarget<Bitmap> {

    private final Widget42 widget;
    private final Intent shareIntent;
    private final Context context;
    private final ArticleCursor articleCursor;
    private final Bitmap sourceIcon;

    public ImageLoadFailedListener(Widget42 widget, Intent shareIntent, Context context, ArticleCursor articleCursor, Bitmap sourceIcon) {
        this.widget = widget;
        this.shareIntent = shareIntent;
        this.context = context;
        this.articleCursor = articleCursor;
        this.sourceIcon = sourceIcon;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        widget.sendShareImage(context, articleCursor, shareIntent, sourceIcon, null);
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        // ImageLoadSuccessListener has taken the image.
    }
}
