/*
 * Glide listener that, once a bitmap loads, sends it over the Wearable data layer as an asset at
 * path /BITMAP together with its url, and logs load failures with the url attached.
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

class BitmapSender implements RequestListener<Object, Bitmap> {
  final WearableMessageListenerServiceDevice device;
  final String url;

  BitmapSender(WearableMessageListenerServiceDevice device, String url) {

    this.device = device;
    this.url = url;
  }

  @Override
  public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
    // Glide can pass a null exception, so logging and error reporting happen only when one is
    // present.
    if (null != e) {
      AppLog.errorWithThrowable(WearableMessageListenerServiceDevice.TAG, e.getMessage() + " for " + url, e);
      ErrorLogger.log(new Exception(e.getMessage() + " for " + url, e));
    }

    // Returning false lets Glide continue its own failure handling for the target.
    return false;
  }

  @Override
  public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                   boolean isFromMemoryCache, boolean isFirstResource) {
    if (null != resource) {
      Asset asset = WearableMessageListenerServiceDevice.toAsset(resource);
      PutDataMapRequest dataMap = PutDataMapRequest.create("/BITMAP");
      dataMap.getDataMap().clear();
      dataMap.getDataMap().putAsset("bitmap", asset);
      // Storing url beside the asset ties each pushed bitmap to the address it was loaded from.
      dataMap.getDataMap().putString("url", url);
      PutDataRequest request = dataMap.asPutDataRequest();
      Wearable.DataApi.putDataItem(PalabreApplication.getGoogleApiClient(), request);
    }
    // Returning false leaves Glide to deliver the bitmap to the target as usual.
    return false;
  }

}
