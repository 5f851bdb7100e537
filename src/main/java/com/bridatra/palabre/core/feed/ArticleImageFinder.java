/*
 * Picks a lead image URL for an article's HTML by subclassing the article text extractor. When the
 * extractor's own image lookup comes back empty, the first img with a non-empty src is taken
 * instead, skipping 1-pixel-wide images and share or feed-service icons. Any exception during
 * extraction is swallowed and gives an empty string.
 */
package com.bridatra.palabre.core.feed;

import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleImageFinder {

    private static final String TAG = ArticleImageFinder.class.getSimpleName();

    public static String findImage(final String html, String currentUrl) {
        de.a.a.ArticleTextExtractor extractor = new de.a.a.ArticleTextExtractor() {
            @Override
            protected String findImageUrl(Document document) {
                String imageUrl = super.findImageUrl(document);
                if (!TextUtils.isEmpty(imageUrl)) return imageUrl;

                Document parsedDocument = Jsoup.parse(html);
                // Images whose width attribute is exactly "1" count as tracking pixels and are
                // removed from the candidates below.
                Elements pixels = parsedDocument.select("img[width=1]");
                //then find images
                Elements allImages = parsedDocument.select("img");
                //remove pixels from allImages
                allImages.removeAll(pixels);
                Elements smallImages = allImages.select("[src]");
                if (smallImages.isEmpty() == false) {
                    for (Element e : smallImages) {
                        // Substring matches on src skip share icons and feed-service images, so
                        // the next image in document order is tried.
                        if (e.attr("src").contains("twitter_icon_large")
                                || e.attr("src").contains("facebook_icon_large")
                                || e.attr("src").contains("gplus-")
                                || e.attr("src").contains("feedsportal")
                                || e.attr("src").contains("feeds.feedburner.com")) {
                            continue;
                        }
                        if (TextUtils.isEmpty(e.attr("src")) == false) {
                            return e.attr("src");
                        }
                    }
                }
                return "";
            }
        };
        String image = "";
        try {
            de.a.a.JResult result = extractor.extractContent(html);
            // A result contained in currentUrl is rejected, so the page's own address is never
            // returned as its image. A null currentUrl throws here, and the catch turns that into
            // an empty result.
            if (TextUtils.isEmpty(result.getImageUrl()) == false && currentUrl.contains(result.getImageUrl()) == false) {
                image = result.getImageUrl();
                return image;
            }
        } catch (Exception e) {
        }
        return image;
    }
}
