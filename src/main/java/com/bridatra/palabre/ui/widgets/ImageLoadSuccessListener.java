package com.bridatra.palabre.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.cursor.ArticleCursor;

/**
 * The image of a shared article is loaded: the share card shows it.
 */
public class ImageLoadSuccessListener implements RequestListener<String, Bitmap> {

    private final Widget42 widget;
    private final Intent shareIntent;
    private final Context context;
    private final ArticleCursor articleCursor;
    private final Bitmap sourceIcon;

    public ImageLoadSuccessListener(Widget42 widget, Intent shareIntent, Context context, ArticleCursor articleCursor, Bitmap sourceIcon) {
        this.widget = widget;
        this.shareIntent = shareIntent;
        this.context = context;
        this.articleCursor = articleCursor;
        this.sourceIcon = sourceIcon;
    }

    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
        // The target (ImageLoadFailedListener) shares without the image.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        widget.sendShareImage(context, articleCursor, shareIntent, sourceIcon, resource);
        return true;
    }
}
