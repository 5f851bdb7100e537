/*
 * Fetches one article's page and the images it uses for offline reading. The result's k() element
 * HTML becomes the article content and the article is marked fetched. While the service's byte
 * limit is not reached, it fills a missing title, adds each img URL in the content to the task's
 * list and drops feedburner and empty URLs. It then downloads every listed image not yet cached,
 * saves it and adds its size to the service total. The limit is set once that total passes
 * startBytes. finishTask and an OfflineStatusEvent for the source always follow, whatever failed
 * before.
 */
package com.bridatra.palabre.service;

import android.content.Context;
import android.text.TextUtils;

import com.bridatra.palabre.core.bus.OfflineStatusEvent;
import com.bridatra.palabre.core.http.HttpClientHolder;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.article.ArticleValues;
import com.bridatra.palabre.util.BitmapSaver;
import com.bridatra.palabre.util.ImageCacheUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class ImageFetchTask implements Runnable {

    final RetrieveImagesService service;
    final ImageRef task;
    final Context context;
    final long startBytes;
    final ImageCallback callback;
    final int requestId;

    ImageFetchTask(final RetrieveImagesService service, final ImageRef task, Context context, final long startBytes,
                   final ImageCallback callback, final int requestId) {
        this.service = service;
        this.task = task;
        this.context = context;
        this.startBytes = startBytes;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        de.b.a.f cleaner = new de.b.a.f();

        try {
            de.b.a.k result = cleaner.a(task.url, 40000, true, null);
            final ArticleValues values = new ArticleValues();
            final String content = result.k().outerHtml();
            values.setContent(content);
            values.setFetched(true);
            ArticleSelection articleSelection = new ArticleSelection();
            articleSelection.setIds(new long[]{task.id});

            // Content is saved before the limit check, so the page text is stored even when images
            // are no longer fetched.
            values.update(task.updateFlags, context.getContentResolver(), articleSelection);

            if (!service.limitReached) {
                // A title is written only when the article has none and the result provides one;
                // the second update writes the content again along with it.
                if (TextUtils.isEmpty(task.title) && !TextUtils.isEmpty(result.g())) {
                    values.setTitle(result.g());
                    values.update(task.updateFlags, context.getContentResolver(), articleSelection);
                }


                /*
                 * Get all images.
                 */
                final Document doc = Jsoup.parse(content);
                Element el = doc.body();
                for (final Element i : el.getElementsByTag("img")) {
                    // absUrl resolves relative sources against the document base and returns an
                    // empty string when it cannot, and those are skipped.
                    final String src = i.absUrl("src");
                    if (!TextUtils.isEmpty(src)) {
                        if (src.startsWith("//")) {
                            task.imageUrls.add("http:" + src);
                        } else {
                            task.imageUrls.add(src);
                        }
                    }
                }

                /*
                 * Remove all feedburner images and empty images.
                 */
                Set<String> feedBurnerUrls = new HashSet();
                for (String url : task.imageUrls) {
                    if (ImageCacheUtils.isFeedburnerUrl(url) || TextUtils.isEmpty(url)) {
                        feedBurnerUrls.add(url);
                    }
                }
                task.imageUrls.removeAll(feedBurnerUrls);
            }
        } catch (Throwable e) {

        }

        if (!service.limitReached) {
            for (String imgUrl : task.imageUrls) {
                // Images already in the local cache are not fetched again.
                if (!ImageCacheUtils.hasLocalImage(context, imgUrl)) {
                    try {
                        // Build request
                        if (imgUrl.startsWith("//")) {
                            imgUrl = "http:" + imgUrl;
                        }
                        Request request = new Request.Builder()
                                .url(imgUrl)
                                .build();

                        // Fetch
                        Response response = HttpClientHolder.getInstance().getClient().newCall(request).execute();
                        byte[] data = response.body().bytes();

                        // Write to cache
                        if (data != null && response.isSuccessful()) {
                            BitmapSaver.save(context, data, ImageCacheUtils.toImageFileName(imgUrl));
                            if (data.length > 0) {
                                service.downloadedBytes += data.length;
                            }
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked only after all of this article's images, so one article can run past the
            // limit. Example: with startBytes 50 MB and 49 MB already downloaded, a 3 MB article
            // brings the total to 52 MB and sets the limit, so later tasks skip images.
            if (service.downloadedBytes > startBytes) {
                service.limitReached = true;
            }
        }

        // Reached on every path, so the task is always reported as finished.
        service.finishTask(callback);

        EventBus.getDefault().e(new OfflineStatusEvent(service.sourceId, requestId));
    }
}
