// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// text extractor, kept under the names the app calls. Built on jsoup: it scores the page's blocks by the paragraphs
// they hold to find the main content, and reads the top image and the favicon. Subclasses override findImageUrl()
// and findFaviconUrl().
package de.a.a;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ArticleTextExtractor {

    private static final Pattern POSITIVE = Pattern.compile("article|body|content|entry|main|post|story|text");
    private static final Pattern NEGATIVE = Pattern.compile(
            "\\bads?\\b|banner|breadcrumb|comment|footer|menu|nav|promo|related|share|sidebar|social|sponsor");
    private static final String[] IMAGE_META = {"meta[property=og:image]", "meta[name=og:image]",
            "meta[name=twitter:image]", "meta[property=twitter:image]", "link[rel=image_src]", "meta[name=thumbnail]"};

    /** Extracts from a page's html (relative links stay as they are). */
    public JResult extractContent(String html) {
        return extract(Jsoup.parse(html), null);
    }

    /** {@code hint}, when given, is the start of the article's text: the block holding it is preferred. */
    JResult extract(Document document, String hint) {
        String imageUrl = findImageUrl(document);
        String faviconUrl = findFaviconUrl(document);
        Element top = topNode(document, hint);
        clean(top);
        return new JResult(imageUrl, faviconUrl, top);
    }

    /** The top image: the one the page's meta data names, else the first real image of the main content block. */
    protected String findImageUrl(Document document) {
        for (String query : IMAGE_META) {
            for (Element e : document.select(query)) {
                String url = url(e, e.hasAttr("href") ? "href" : "content");
                if (!url.isEmpty()) return url;
            }
        }
        for (Element img : topNode(document, null).select("img[src]")) {
            if (!"1".equals(img.attr("width")) && !"1".equals(img.attr("height"))) {
                String url = url(img, "src");
                if (!url.isEmpty()) return url;
            }
        }
        return "";
    }

    /** The favicon that the page links, or "". */
    protected String findFaviconUrl(Document document) {
        for (Element link : document.select("link[rel~=(?i)(^|\\s)icon(\\s|$)]")) {
            String url = url(link, "href");
            if (!url.isEmpty()) return url;
        }
        return "";
    }

    private static String url(Element e, String attribute) {
        String absolute = e.absUrl(attribute);
        return absolute.isEmpty() ? e.attr(attribute).trim() : absolute;
    }

    /** The block with the best score; each paragraph adds to its parent's score and half as much to its grandparent's. */
    static Element topNode(Document document, String hint) {
        Map<Element, Double> scores = new IdentityHashMap<>();
        List<Element> candidates = new ArrayList<>();
        for (Element paragraph : document.body().select("p, pre, td, blockquote, div")) {
            String text = paragraph.tagName().equals("div") ? paragraph.ownText() : paragraph.text();
            if (text.length() < 25) continue;
            double score = 1 + text.split(",").length + Math.min(text.length() / 100, 3);
            add(paragraph.parent(), score, scores, candidates);
            if (paragraph.parent() != null) add(paragraph.parent().parent(), score / 2, scores, candidates);
        }
        String wanted = hint == null ? "" : SHelper.innerTrim(hint);
        Element best = null;
        double bestScore = 0;
        boolean bestHasHint = false;
        for (Element candidate : candidates) {
            double score = scores.get(candidate) * (1 - linkDensity(candidate));
            boolean hasHint = !wanted.isEmpty() && candidate.text().contains(wanted);
            if (best == null || (hasHint && !bestHasHint) || (hasHint == bestHasHint && score > bestScore)) {
                best = candidate;
                bestScore = score;
                bestHasHint = hasHint;
            }
        }
        return best != null ? best : document.body();
    }

    private static void add(Element e, double score, Map<Element, Double> scores, List<Element> candidates) {
        if (e == null || e.tagName().equals("html")) return;
        Double old = scores.get(e);
        if (old == null) {
            candidates.add(e);
            old = weight(e);
        }
        scores.put(e, old + score);
    }

    /** What the block's name, class and id tell of it. */
    private static double weight(Element e) {
        String names = (e.className() + " " + e.id()).toLowerCase();
        double weight = 0;
        if (POSITIVE.matcher(names).find()) weight += 25;
        if (NEGATIVE.matcher(names).find()) weight -= 25;
        if (e.tagName().matches("article|main")) weight += 10;
        if (e.tagName().matches("nav|aside|footer|header|form")) weight -= 25;
        return weight;
    }

    private static double linkDensity(Element e) {
        int length = e.text().length();
        if (length == 0) return 0;
        int links = 0;
        for (Element a : e.select("a")) links += a.text().length();
        return Math.min(1, (double) links / length);
    }

    /** Drops what isn't content from the chosen block: scripts, forms, navigation, sharing and comment blocks. */
    private static void clean(Element top) {
        top.select("script, style, noscript, form, nav, aside, footer").remove();
        for (Element e : top.select("[class], [id]")) {
            if (e != top && NEGATIVE.matcher((e.className() + " " + e.id()).toLowerCase()).find()) e.remove();
        }
    }
}
