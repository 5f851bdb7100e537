// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// text helper, kept under the name the app calls.
package de.a.a;

public final class h {

    private h() {
    }

    /** The text with its ends trimmed and each run of white space made one space. */
    public static String b(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }
}
