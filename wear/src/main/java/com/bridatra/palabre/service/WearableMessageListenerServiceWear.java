/*
 * Handles traffic from the paired device on the watch. A REFRESH message carries a JSON article
 * list that Gson parses and the service posts on the event bus. A changed BITMAP data item carries
 * an image asset plus its URL; the image is saved at the URL's MD5-named cache path and announced
 * with a sticky BitmapLoadedEvent. Every incoming message or data item is first passed to the
 * helper's receivedMessage. Opening an asset stream blocks on connect and await, so it must not
 * run on the main thread.
 */
package com.bridatra.palabre.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bridatra.palabre.PalabreWearApplication;
import com.bridatra.palabre.common.DataMapKeys;
import com.bridatra.palabre.common.MessagingPathes;
import com.bridatra.palabre.common.data.Article;
import com.bridatra.palabre.core.WearApiHelperWear;
import com.bridatra.palabre.core.bus.ArticleListEvent;
import com.bridatra.palabre.core.bus.BitmapLoadedEvent;
import com.bridatra.palabre.core.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class WearableMessageListenerServiceWear extends WearableListenerService {

    private static final String TAG = WearableMessageListenerServiceWear.class.getSimpleName();
    /**
     * Time limit for blockingConnect; a client not connected within 100 ms makes the asset lookup
     * return null.
     */
    private static final long TIMEOUT_MS = 100;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Logs every message, whatever its path, before dispatch; the payload bytes are decoded
        // with the platform default charset.
        WearApiHelperWear.getInstance().receivedMessage(messageEvent.getPath(), new String(messageEvent.getData()));
        if (messageEvent.getPath().equals(MessagingPathes.REFRESH)) {
            Gson gson = new Gson();
            // The TypeToken keeps the generic List<Article> type, so Gson builds Article objects
            // rather than maps.
            List<Article> articles = gson.fromJson(new String(messageEvent.getData()), new TypeToken<List<Article>>(){}.getType());
            EventBus.getDefault().post(new ArticleListEvent(articles));
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent dataEvent : dataEventBuffer) {
            // Data items carry no text here, so the path is logged with an empty string.
            WearApiHelperWear.getInstance().receivedMessage(dataEvent.getDataItem().getUri().getPath(), "");
            // Deleted items are ignored; only a TYPE_CHANGED item on the BITMAP path is saved.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                if (dataEvent.getDataItem().getUri().getPath().equals(MessagingPathes.BITMAP)) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataEvent.getDataItem());
                    com.google.android.gms.wearable.Asset profileAsset = dataMapItem.getDataMap().getAsset(DataMapKeys.BITMAP);
                    // The bitmaps folder is created first because FileOutputStream cannot create
                    // missing parent directories.
                    String folder = this.getFilesDir().getPath() +  FileUtils.DATA_PATH;
                    File fileToSave = new File(folder);
                    if (!fileToSave.isDirectory()) {
                        fileToSave.mkdirs();
                    }
                    // Blocks up to TIMEOUT_MS to connect the shared client and then waits for the
                    // asset's descriptor.
                    InputStream inputStream = getInputStreamFromAsset(PalabreWearApplication.getGoogleApiClient(), profileAsset);
                    // The file is named from the item's url string, matching the path BitmapUtils
                    // reads from.
                    FileUtils.saveInputStreamToFile(inputStream, FileUtils.getPathForImage(this, dataMapItem.getDataMap().getString("url")));
                    // Sticky, so a subscriber that registers after the save still receives the
                    // latest event.
                    EventBus.getDefault().postSticky(new BitmapLoadedEvent(dataMapItem.getDataMap().getString("url")));
                }

            }
        }
        super.onDataChanged(dataEventBuffer);
    }

    /**
     * Returns a stream for the asset, or null if the connection fails; it leaves the client
     * connected, and the caller closes the stream.
     */
    private InputStream getInputStreamFromAsset(GoogleApiClient googleApiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }

        // convert asset into a file descriptor and block until it's ready
        ConnectionResult result = googleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        // await blocks the calling thread until the descriptor result arrives.
        DataApi.GetFdForAssetResult getFdForAssetResult = Wearable.DataApi.getFdForAsset(
                googleApiClient, asset).await();
        InputStream assetInputStream = getFdForAssetResult.getInputStream();

        return assetInputStream;
    }

    /**
     * Performs the same lookup as getInputStreamFromAsset, then decodes the stream into a Bitmap.
     * It disconnects the passed client as soon as the stream is obtained, before decoding, and
     * returns null on a failed connection or an unknown asset.
     */
    public Bitmap loadBitmapFromAsset(GoogleApiClient googleApiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // convert asset into a file descriptor and block until it's ready
        ConnectionResult result =
                googleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        DataApi.GetFdForAssetResult getFdForAssetResult = Wearable.DataApi.getFdForAsset(
                googleApiClient, asset).await();
        InputStream assetInputStream = getFdForAssetResult.getInputStream();
        googleApiClient.disconnect();
        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");
            return null;
        }

        // decode the stream into a bitmap
        return BitmapFactory.decodeStream(assetInputStream);
    }

    static String convertStreamToString(java.io.InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; empty input yields "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
    }
}
