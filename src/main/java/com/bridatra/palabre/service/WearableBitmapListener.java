/*
 * Glide listener for a bitmap the wearable asked for. A loaded bitmap is turned into a PNG asset
 * and put as a data item at /BITMAP, together with the requested URL, through the application's
 * Google API client. A load error is logged and sent to the error logger with the URL appended.
 */
package com.bridatra.palabre.service;

import android.graphics.Bitmap;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.util.AppLog;
import com.reporting.log.ErrorLogger;

class WearableBitmapListener implements RequestListener<Object,Bitmap> {
    final WearableMessageListenerServiceDevice device;
    final String url;

    WearableBitmapListener(final WearableMessageListenerServiceDevice device, final String url) {
        this.device = device;
        this.url = url;
    }

    @Override
    public boolean onException(Exception e, Object model, Target<Bitmap> target,
                     boolean isFirstResource) {
        // Glide can report a failure without an exception, and then nothing is logged.
        if (e != null) {
            AppLog.infoWithThrowable(WearableMessageListenerServiceDevice.TAG, e.getMessage() + " for " + url, e);
            ErrorLogger.log(new Exception(e.getMessage() + " for " + url, e));
        }
        // Returning false leaves handling to Glide's own code for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model,
                     Target<Bitmap> target, boolean isFromMemoryCache,
                     boolean isFirstResource) {
        if (resource != null) {
            Asset asset = WearableMessageListenerServiceDevice.toAsset(resource);
            PutDataMapRequest dataMap = PutDataMapRequest.create("/BITMAP");
            // Clears the data map first, so only the bitmap and URL go into the item.
            dataMap.getDataMap().clear();
            dataMap.getDataMap().putAsset("bitmap", asset);
            // The URL is sent along so the wearable can match the bitmap to the request it made.
            dataMap.getDataMap().putString("url", url);
            PutDataRequest request = dataMap.asPutDataRequest();
            Wearable.DataApi.putDataItem(PalabreApplication.getGoogleApiClient(), request);
        }
        // False lets Glide still deliver the resource to the target.
        return false;
    }
}
