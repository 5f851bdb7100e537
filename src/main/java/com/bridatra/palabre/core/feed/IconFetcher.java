/*
 * Finds and downloads a site's icon. findIconUrl reads an HTTP response's HTML through the article
 * text extractor, overriding its favicon lookup. The override prefers apple-touch-icon and
 * rel=icon links, picks the one with the largest declared size and resolves it against the page
 * url. fetch then requests that URL asynchronously on the shared HttpClient and reports to the
 * caller's OkHttp callback. findIconUrl returns null on any failure, and fetch does nothing for an
 * empty URL.
 */
package com.bridatra.palabre.core.feed;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bridatra.palabre.util.UrlUtils;

import com.bridatra.palabre.core.network.HttpClient;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.net.MalformedURLException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IconFetcher {

    private static final String TAG = IconFetcher.class.getSimpleName();

    @Nullable
    public static String findIconUrl(Response response, final String url) {
        de.a.a.ArticleTextExtractor extractor = new de.a.a.ArticleTextExtractor() {
            @Override
            protected String findFaviconUrl(Document document) {
                // Apple icons are placed before rel=icon links, so when sizes tie or none declares
                // sizes, the earlier link stays chosen.
                Elements iconsFromApple = document.select("link[rel~=apple-touch-icon*]");
                Elements iconsFromShortcut = document.select("link[rel=icon]");
                iconsFromApple.addAll(iconsFromShortcut);
                if (iconsFromApple.isEmpty() == false) {
                    // Default when no declared size beats 0: the first candidate's href.
                    String resultIcon = iconsFromApple.get(0).attr("href");
                    int biggest = 0;
                    for (Element e : iconsFromApple) {
                        //find the biggest one, not deal with scalable as we cannot control this
                        if (e.attr("sizes") != null) {
                            int index = e.attr("sizes").indexOf('x');
                            // Only the part before 'x' is read, so "32x32" gives 32. A size
                            // without an x, such as "any", is skipped. A non-numeric prefix is
                            // skipped as well.
                            if (index > 0) {
                                int number;
                                try {
                                    number = Integer.parseInt(e.attr("sizes").substring(0, index));
                                } catch (NumberFormatException nfe) {
                                    continue;
                                }
                                // Strict > keeps the earlier link on a tie: "180x180" then
                                // "192x192" picks 192, while two "32x32" links keep the first.
                                if (number > biggest) {
                                    resultIcon = e.attr("href");
                                    biggest = number;
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(resultIcon)) {
                        try {
                            // A relative href such as "/icon.png" becomes absolute against url. If
                            // resolution throws, control falls through to the extractor's default
                            // lookup.
                            resultIcon = UrlUtils.resolveUrl(resultIcon, url);
                            return resultIcon;
                        } catch (MalformedURLException mfue) {}
                    }
                }
                // Reached when there are no such links, the chosen href is empty, or it can't be
                // resolved.
                return super.findFaviconUrl(document);
            }
        };
        String result = null;
        try {
            // body().string() consumes the response body, so the caller can't read it again after
            // this call.
            String r = extractor.extractContent(response.body().string()).getFaviconUrl();
            if (TextUtils.isEmpty(r) == false) {
                result = r;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static void fetch(String iconUrl, Callback callback) {
        if (TextUtils.isEmpty(iconUrl) == false) {
            Request request = new Request.Builder().url(iconUrl).build();
            // enqueue returns at once and runs the call on OkHttp's dispatcher, which later
            // delivers the response or failure to the callback.
            HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
        }
    }
}
