// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// result.
package de.a.a;

import org.jsoup.nodes.Element;

public class JResult {

    private final String imageUrl;
    private final String faviconUrl;
    private final Element topNode;

    JResult(String imageUrl, String faviconUrl, Element topNode) {
        this.imageUrl = imageUrl;
        this.faviconUrl = faviconUrl;
        this.topNode = topNode;
    }

    /** The top image's URL, or "". */
    public String getImageUrl() {
        return imageUrl;
    }

    /** The favicon's URL, or "". */
    public String getFaviconUrl() {
        return faviconUrl;
    }

    /** The main content block. */
    public Element getTopNode() {
        return topNode;
    }
}
