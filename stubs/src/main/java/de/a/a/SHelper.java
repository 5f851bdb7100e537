// Stand-in for the Snacktory-style article extractor (its obfuscated fork, package de.a.a, is not served): this is its
// text helper.
package de.a.a;

public final class SHelper {

    private SHelper() {
    }

    /** The text with its ends trimmed and each run of white space made one space. */
    public static String innerTrim(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }
}
