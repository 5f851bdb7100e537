/*
 * Fetches one article's page, stores its HTML as the article's offline full content, collects the
 * page's image URLs and downloads each uncached one to external storage. Tasks share state on
 * RetrieveImagesService: downloadedBytes grows with each saved image, and once limitReached is
 * set, later tasks still store content but skip every image step. Every run ends by calling
 * onTaskFinished with its callback and then handing de.a.a.c_2 an OfflineStatusEvent with the
 * pending and total counts.
 */
package com.bridatra.palabre.service;

import android.content.Context;
import android.text.TextUtils;

import com.bridatra.palabre.core.bus.OfflineStatusEvent;
import com.bridatra.palabre.core.http.HttpClientHolder;
import com.bridatra.palabre.provider.article.ArticleQuery;
import com.bridatra.palabre.provider.article.ArticleUpdate;
import com.bridatra.palabre.sync.FileUtils;
import com.bridatra.palabre.sync.ImageCache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class ArticleImageDownloadTask implements Runnable {
  final ArticleImageItem item;
  final Context context;
  final long sizeLimit;
  final RetrieveCallback callback;
  final int totalCount;
  final RetrieveImagesService retrieveService;

  ArticleImageDownloadTask(
      RetrieveImagesService retrieveService,
      ArticleImageItem item,
      Context context,
      long sizeLimit,
      RetrieveCallback task,
      int totalCount) {
    this.retrieveService = retrieveService;
    this.item = item;
    this.context = context;
    this.sizeLimit = sizeLimit;
    callback = task;
    this.totalCount = totalCount;
  }

  @Override
  public void run() {
    de.b.a.e fetcher = new de.b.a.e();
    try {
      de.b.a.h result = fetcher.a(item.linkUrl, 40000, true);
      ArticleUpdate article = new ArticleUpdate();
      String fullContent = result.g().outerHtml();
      article.setFullContent(fullContent);
      article.setOffline(true);

      ArticleQuery articleQuery = new ArticleQuery();
      articleQuery.whereIdIn(new long[]{item.articleId});
      // Content is written before the image steps, so a later parse failure still leaves the
      // article offline; only a failed fetch skips it.
      article.updateForAccount(item.accountId, context.getContentResolver(), articleQuery);

      if (!retrieveService.limitReached) {
        // The page's image from result.c() is used only when the article has none; the second
        // update rewrites the content along with it.
        if (TextUtils.isEmpty(item.imageUrl) && !TextUtils.isEmpty(result.c())) {
          article.setImage(result.c());
          article.updateForAccount(item.accountId, context.getContentResolver(), articleQuery);
        }

        Document doc = Jsoup.parse(fullContent);
        Element body = doc.body();
        Elements images = body.getElementsByTag("img");
        for (Element image : images) {
          String imageSrc = image.absUrl("src");
          if (!TextUtils.isEmpty(imageSrc)) {
            // Protocol-relative sources get an http scheme so they can be requested.
            if (imageSrc.startsWith("//")) {
              imageSrc = "http:" + imageSrc;
            }
            item.imageUrls.add(imageSrc);
          }
        }
        // drop empty URLs and those matched by ImageCache.isKnownFeedHost
        Set<String> cachedImages = new HashSet<>();
        for (String image : item.imageUrls) {
          if (ImageCache.isKnownFeedHost(image) || TextUtils.isEmpty(image)) {
            cachedImages.add(image);
          }
        }
        // Removal happens after the loop, because changing imageUrls while iterating it could
        // throw ConcurrentModificationException.
        item.imageUrls.removeAll(cachedImages);
      }
    } catch (Throwable e) {
      // continue with the image URLs already known
    }

    if (!retrieveService.limitReached) {
      for (String image : item.imageUrls) {
        if (!ImageCache.isImageCached(context, image)) {
          try {
            if (image.startsWith("//")) {
              image = "http:" + image;
            }
            Request imageRequest = new Request.Builder().url(image).build();
            Call call =
                HttpClientHolder.getInstance().getClient().newCall(imageRequest);
            Response response = call.execute();
            // Failed responses are closed and skipped, and IOException or a malformed-URL
            // IllegalArgumentException is only logged, so one bad image doesn't stop the rest.
            if (!response.isSuccessful()) {
              response.close();
              continue;
            }
            byte[] bytes = response.body().bytes();
            if (bytes != null) {
              FileUtils.saveBytesToExternalFile(context, bytes, ImageCache.getImageFileName(image));
              // Empty bodies are still saved but add nothing to the shared total.
              if (bytes.length > 0) {
                retrieveService.downloadedBytes += bytes.length;
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        }
      }

      // Checked only after all of this article's images, so one article can overshoot: limit 10
      // MB, 9 MB so far, 3 MB here gives 12 MB saved; a total exactly equal to sizeLimit doesn't
      // set it.
      if (retrieveService.downloadedBytes > sizeLimit) {
        retrieveService.limitReached = true;
      }
    }

    retrieveService.onTaskFinished(callback);

    de.a.a.c_2.a().e(new OfflineStatusEvent(retrieveService.pendingCount, totalCount));
  }
}
