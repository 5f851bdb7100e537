package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * Both outcomes of the source-icon load that starts a Widget42 share: as the request's listener it takes the loaded
 * icon, as its target it takes the failure. Either way the share goes on, with the icon or without it.
 */
public class ShareImageFailedListener extends SimpleTarget<Bitmap> implements RequestListener<String, Bitmap> {

    protected final Widget42 widget;
    protected final Context context;
    protected final ArticleCursor articleCursor;
    protected final Intent shareIntent;

    public ShareImageFailedListener(Widget42 widget, Context context, ArticleCursor articleCursor, Intent shareIntent) {
        this.widget = widget;
        this.context = context;
        this.articleCursor = articleCursor;
        this.shareIntent = shareIntent;
    }

    protected void loaded(Bitmap bitmap) {
        widget.shareWithImage(context, articleCursor, shareIntent, bitmap);
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        loaded(resource);
        return true;
    }

    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
        // The target's onLoadFailed goes on.
        return false;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        loaded(null);
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        // The listener has taken the bitmap (it returned true), so Glide doesn't hand it here.
    }
}
