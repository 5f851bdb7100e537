// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// result, kept under the names the app calls.
package de.a.a;

import org.jsoup.nodes.Element;

public class e_2 {

    private final String imageUrl;
    private final String faviconUrl;
    private final Element topNode;

    e_2(String imageUrl, String faviconUrl, Element topNode) {
        this.imageUrl = imageUrl;
        this.faviconUrl = faviconUrl;
        this.topNode = topNode;
    }

    /** The top image's URL, or "". */
    public String g() {
        return imageUrl;
    }

    /** The favicon's URL, or "". */
    public String b() {
        return faviconUrl;
    }

    /** The main content block. */
    public Element k() {
        return topNode;
    }
}
