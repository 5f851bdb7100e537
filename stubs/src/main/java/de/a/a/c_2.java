// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// page fetcher, kept under the names the app calls. Fetches a page with jsoup and extracts it with a_2.
package de.a.a;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

public class c_2 {

    /**
     * Fetches {@code url} (waiting at most {@code timeout} ms, following redirects when {@code resolve}) and extracts
     * it; {@code hint} is the start of the article's text or null. Links in the content block are made absolute.
     */
    public e_2 a(String url, int timeout, boolean resolve, String hint) throws IOException {
        Document document = Jsoup.connect(url).timeout(timeout).followRedirects(resolve).userAgent("Mozilla/5.0").get();
        e_2 result = new a_2().extract(document, hint);
        for (Element e : result.k().select("[src], [href]")) {
            for (String attribute : new String[]{"src", "href"}) {
                String absolute = e.absUrl(attribute);
                if (!absolute.isEmpty()) e.attr(attribute, absolute);
            }
        }
        return result;
    }
}
