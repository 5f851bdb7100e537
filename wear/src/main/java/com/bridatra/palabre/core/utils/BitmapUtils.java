/*
 * Returns the cached image for a URL, decoded from the file FileUtils names for it. On a cache
 * miss it asks the connected nodes to send the image instead.
 */
package com.bridatra.palabre.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bridatra.palabre.common.MessagingPathes;
import com.bridatra.palabre.core.WearApiHelperWear;

import java.io.File;

public class BitmapUtils {

    public static Bitmap getBitmapOrRetrieve(Context context, String url) {
        File image = new File(FileUtils.getPathForImage(context, url));
        // On a miss, a GET_BITMAP message with the URL bytes is sent and null is returned. The
        // image arrives later through the service, which posts a BitmapLoadedEvent so the caller
        // can try again.
        if (image.isFile()) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // ARGB_8888 keeps four bytes per pixel, full colour plus alpha.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getPathForImage(context, url), opt);
            return bitmap;
        } else {
            WearApiHelperWear.getInstance().sendMessage(MessagingPathes.GET_BITMAP, url.getBytes(), null);
        }
        return null;
    }
}
