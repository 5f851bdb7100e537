/*
 * Receives the bitmap loaded for ShareImageClickListener and writes it as image_share.png in the
 * app's external files directory. It then starts an ACTION_SEND intent carrying that file through
 * the app's FileProvider URI, with the viewer's link as text. Every share overwrites the same
 * file.
 */
package com.bridatra.palabre.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.ui.widgets.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ShareBitmapListener  implements RequestListener<Object, Bitmap> { final ShareImageClickListener source; ShareBitmapListener(ShareImageClickListener source) { this.source=source; }

            @Override
            public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning true marks the failure as handled, so Glide does not pass it on to the
                // target and nothing is shared.
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                FileOutputStream fos = null;
                try {
                    // Any failure here, including a null external files directory, is logged,
                    // and nothing is shared.
                    fos = new FileOutputStream(source.imageViewer.getExternalFilesDir(null).getAbsolutePath() + File.separator + "image_share.png");
                    // PNG is lossless, so compress ignores the quality of 100.
                    resource.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                } finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, source.imageViewer.linkUrl);
                // The URI is CONTENT_URI with the file name appended, so it must stay in step with
                // the name written above.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(FileProvider.CONTENT_URI + "image_share.png"));
                share.setType("image/png");
                source.imageViewer.startActivity(share);
                // Returning true tells Glide the resource was handled, so it does not hand the
                // bitmap to the target.
                return true;
            }
        }
