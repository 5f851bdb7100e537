// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// page fetcher. Fetches a page with jsoup and extracts it with ArticleTextExtractor.
package de.a.a;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

public class HtmlFetcher {

    /**
     * Fetches {@code url} (waiting at most {@code timeout} ms, following redirects when {@code resolve}) and extracts
     * it; {@code hint} is the start of the article's text or null. Links in the content block are made absolute.
     */
    public JResult fetchAndExtract(String url, int timeout, boolean resolve, String hint) throws IOException {
        Document document = Jsoup.connect(url).timeout(timeout).followRedirects(resolve).userAgent("Mozilla/5.0").get();
        JResult result = new ArticleTextExtractor().extract(document, hint);
        for (Element e : result.getTopNode().select("[src], [href]")) {
            for (String attribute : new String[]{"src", "href"}) {
                String absolute = e.absUrl(attribute);
                if (!absolute.isEmpty()) e.attr(attribute, absolute);
            }
        }
        return result;
    }
}
