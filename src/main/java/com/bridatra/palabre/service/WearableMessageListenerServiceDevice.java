/*
 * Listens for messages from a paired wearable and answers by path. /REFRESH_NEEDED queries up to
 * 10 articles with their source title and icon, turns them into Article objects and sends them as
 * JSON on /REFRESH. /GET_BITMAP loads the image at the URL in the payload through Glide at 320 by
 * 320 with a center crop, and WearableBitmapListener sends the result back. /MARK_AS_SAVED and
 * /MARK_AS_READ read the payload as an article id and pass it to FeedUtils. Any other path is
 * logged and ignored.
 */
package com.bridatra.palabre.service;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.bridatra.palabre.common.data.Article;
import com.bridatra.palabre.core.googleapi.GoogleApiProvider;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.util.FeedUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles messages sent from the wearable. Mostly to reply with refreshed article info or
 * images.
 */
public class WearableMessageListenerServiceDevice extends WearableListenerService {

    static final String TAG = WearableMessageListenerServiceDevice.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Decoded with the platform default charset; depending on the path the payload is an image
        // URL or an article id.
        final String url = new String(messageEvent.getData());
        // Incoming message from Wear
        GoogleApiProvider.getInstance().logReceived(messageEvent.getPath(), url);

        if (messageEvent.getPath().equals("/REFRESH_NEEDED")) {
            {
                // This takes the 10 highest-noted articles, read ones included as no selection
                // filters them. The LIMIT rides on the sort-order string because the query takes no
                // separate limit.
                final ArticleCursor cursor = new ArticleQueryBuilder().queryWithSource(null, this,
                        new String[]{
                                "article._id AS _id",
                                "article.title AS article_title",
                                "article.content AS article_content",
                                "article.date AS article_date",
                                "article.image AS article_image",
                                "source.source__title AS source_source__title",
                                "source.icon_url AS source_icon_url",
                        }, "note DESC LIMIT 10",
                        null, null);
                // Articles are added in cursor order, so the JSON keeps the highest note first.
                final List<Article> data = new ArrayList<Article>();
                while (cursor.moveToNext()) {
                    final Article article = new Article();
                    article.id = cursor.getId();
                    // Stored as epoch milliseconds, so the wearable receives a plain number.
                    article.date = cursor.getDate().getTime();
                    article.description = cursor.getContent();
                    article.title = cursor.getTitle();
                    article.imageURL = cursor.getImage();
                    article.source = cursor.getSourceTitle();
                    article.sourceIcon = cursor.getSourceIconUrl();
                    data.add(article);
                }
                cursor.close();
                final Gson gson = new Gson();
                // The JSON bytes use the default charset, the same one used for decoding incoming
                // payloads.
                GoogleApiProvider.getInstance().send("/REFRESH", gson.toJson(data).getBytes(), null);
            }
        } else if (messageEvent.getPath().equals("/GET_BITMAP")) {
            // url is image url
            Glide.with(this).load(url).asBitmap().listener(new WearableBitmapListener(this, url)).centerCrop().into(320, 320);
        } else if (messageEvent.getPath().equals("/MARK_AS_SAVED")) {
            // The payload must be a decimal id; anything else throws NumberFormatException out of
            // the handler.
            FeedUtils.markAsReadAsync(this, Long.parseLong(new String(messageEvent.getData())), true, null);
        } else if (messageEvent.getPath().equals("/MARK_AS_READ")) {
            FeedUtils.markAsReadFromWear(this, Long.parseLong(new String(messageEvent.getData())), true, null);
        }
    }

    /**
     * Packs a bitmap into a wearable asset as PNG; PNG is lossless, so the quality value of 100
     * has no effect.
     */
    static Asset toAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);

        return Asset.createFromBytes(byteStream.toByteArray());
    }

    @Override
    public void onPeerConnected(Node peer) {
        // Only delegates to the parent; connecting a peer starts nothing here.
        super.onPeerConnected(peer);
    }
}
