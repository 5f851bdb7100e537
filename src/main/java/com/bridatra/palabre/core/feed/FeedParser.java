/*
 * Downloads a feed over HTTP and turns its XML into a Feed, handing the result to a FeedCallback.
 * fetchFeed enqueues an OkHttp request on the client from HttpClient.getInstance(). The response
 * body goes to a pull parser, and parseFeed walks the tree: it tries an Atom root first, then RSS,
 * and rejects RDF. Each element handler starts on its element's start tag and returns with the
 * parser on the matching end tag, which lets the enclosing loops advance with next() and stop at
 * their own end tag. Builders for Feed, FeedItem, FeedSource and Media collect values as elements
 * are met.
 */
package com.bridatra.palabre.core.feed;

import android.text.TextUtils;
import android.util.Xml;

import com.bridatra.palabre.core.network.HttpClient;
import com.bridatra.palabre.util.AppLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedParser {
    /**
     * Passed as the tag to AppLog.error when an RDF feed is rejected.
     */
    private static final String TAG = "i";
    /**
     * A null namespace makes every require call below match by element name alone, whatever
     * namespace the element is in.
     */
    private static final String NAMESPACE = null;

    /**
     * Only static methods are used, so no instances are made.
     */
    private FeedParser() {
    }

    /**
     * onSuccess gets the built feed; onError gets the network failure, the URL rejection or the
     * parse exception. Apart from the URL case, both run on OkHttp's callback thread rather than
     * the caller's.
     */
    public interface FeedCallback {
        void onSuccess(Feed f);

        void onError(Exception e);
    }

    /**
     * Returns at once and the work happens after enqueue. fetchItems is read only in the RSS
     * branch of parseFeed. A URL that Request.Builder rejects throws IllegalArgumentException
     * here, and that is reported through onError synchronously on the calling thread.
     */
    public static void fetchFeed(String feedUrl, final boolean fetchItems, final FeedCallback callback) {
        try {
            Request request = new Request.Builder().url(feedUrl).build();
            HttpClient.getInstance().getClient()
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Connection, timeout or cancellation failures arrive here with no
                            // response to close.
                            callback.onError(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The body is parsed whatever the HTTP status code is.
                                Feed f = parseResponse(response, fetchItems);
                                callback.onSuccess(f);
                            } catch (XmlPullParserException | FeedParseException | IOException e) {
                                e.printStackTrace();
                                callback.onError(e);
                            } finally {
                                // Closing in finally releases the connection and the body stream
                                // after both success and failure.
                                response.close();
                            }
                        }
                    });
        } catch (IllegalArgumentException e) {
            callback.onError(e);
        }
    }

    /**
     * Reads straight from the body stream, so the whole document is never held as a string; the
     * caller closes the response.
     */
    private static Feed parseResponse(Response response, boolean fetchItems) throws IOException, XmlPullParserException {
        InputStream in = response.body().byteStream();
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, element names keep their prefixes, which is why later
        // code matches literal names such as dc:creator, content:encoded and media:thumbnail; a
        // feed that binds these namespaces to other prefixes will not match them.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the XML declaration or byte order mark.
        parser.setInput(in, null);
        // Moves past the prolog to the root start tag, which parseFeed expects as the current
        // event.
        parser.nextTag();
        return parseFeed(parser, fetchItems);
    }

    /**
     * Chooses the format by the root element. A failed require throws without moving the parser,
     * so after the check for feed fails, the same root start tag is tested for rss and then for
     * rdf:RDF. An rdf:RDF root is logged and rejected with FeedParseException, and any other root
     * makes the last require throw XmlPullParserException to the caller. One builder is shared by
     * all branches.
     */
    private static Feed parseFeed(XmlPullParser parser, boolean fetchItems) throws IOException, XmlPullParserException, FeedParseException {
        Feed.Builder feed = new Feed.Builder();
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "feed");
            // Loops over the root's children. Each handler leaves the parser on the child's end
            // tag, so next() here reaches either the next child or the root's end tag, which ends
            // the loop; text between children is passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("entry")) {
                    FeedItem item = parseEntry(parser);
                    if (item != null) {
                        feed.addItem(item);
                    }
                } else if (name.equals("title")) {
                    feed.setTitle(readText(parser));
                } else if (name.equals("subtitle")) {
                    feed.setDescription(readText(parser));
                } else if (name.equals("updated")) {
                    feed.setDate(readText(parser));
                } else if (name.equals("link")) {
                    // Every Atom link element is passed to setSource, whatever its rel.
                    feed.setSource(parseLink(parser, name));
                } else if (name.equals("id")) {
                    // id, author and category get the same treatment as unknown elements: their
                    // whole subtree is skipped.
                    skipElement(parser);
                } else if (name.equals("author")) {
                    skipElement(parser);
                } else if (name.equals("category")) {
                    skipElement(parser);
                } else {
                    skipElement(parser);
                }
            }
        } catch (XmlPullParserException e) {
            try {
                // When the exception came from the root check above, the parser is still on the
                // root start tag, so this checks that same element.
                parser.require(XmlPullParser.START_TAG, NAMESPACE, "rss");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Only channel is read; other children of rss are skipped whole.
                    if (parser.getName().equals("channel")) {
                        // The inner loop stops at channel's end tag, and the outer loop then
                        // continues to rss's end tag.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String name = parser.getName();
                            if (name.equals("item")) {
                                // With fetchItems false the item subtree is skipped, so only
                                // channel metadata is kept.
                                if (fetchItems) {
                                    FeedItem item = parseRssItem(parser);
                                    if (item != null) {
                                        feed.addItem(item);
                                    }
                                } else {
                                    skipElement(parser);
                                }
                            } else if (name.equals("title")) {
                                feed.setTitle(readText(parser));
                            } else if (name.equals("link")) {
                                // An RSS link carries its URL as text rather than in an href
                                // attribute, so only the href of the source is set.
                                FeedSource.Builder sourceBuilder = new FeedSource.Builder();
                                sourceBuilder.setHref(readText(parser));
                                feed.setSource(sourceBuilder.build());
                            } else if (name.equals("description")) {
                                feed.setDescription(readText(parser));
                            } else if (name.equals("pubDate")) {
                                feed.setDate(readText(parser));
                            } else if (name.equals("ttl")) {
                                feed.setTtl(readText(parser));
                            } else if (name.equals("image")) {
                                feed.setImage(parseImage(parser));
                            } else if (name.equals("copyright")) {
                                skipElement(parser);
                            } else if (name.equals("atom:link")) { // self links, ignore them
                                FeedSource source = parseLink(parser, name);
                                // For example, rel="self" is dropped, while rel="alternate" or a
                                // link with no rel at all is passed to setSource.
                                if (source != null && !"self".equals(source.rel)) {
                                    feed.setSource(source);
                                }
                            } else {
                                skipElement(parser);
                            }
                        }
                    } else {
                        skipElement(parser);
                    }
                }
            } catch (XmlPullParserException e2) {
                // If the root is not rdf:RDF either, this require throws XmlPullParserException
                // out of parseFeed.
                parser.require(XmlPullParser.START_TAG, NAMESPACE, "rdf:RDF");
                AppLog.error(TAG, "RDF is not supported in " + feed.getLabel());
                throw new FeedParseException();
            }
        }
        return feed.build();
    }

    /**
     * Used for Atom entry titles. It throws XmlPullParserException if the title holds child
     * elements, because readText then stops on a start tag and the closing require does not match.
     */
    private static String parseTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "title");
        return title;
    }

    /**
     * Expects to be on a start tag and returns its text. For <title>Hello</title>, next() yields
     * TEXT "Hello" and nextTag() moves to </title>. For an empty <title/>, next() yields the end
     * tag at once and null is returned. Either way the parser ends on the element's end tag, as
     * the calling loops require.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Like readText, but checks that the parser starts and ends on the named tag and throws
     * XmlPullParserException otherwise.
     */
    private static String readNamedText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
        return result;
    }

    /**
     * Reads rel, href, type and title from attributes, and absent ones come back null. The element
     * must have no content: nextTag() throws on non-whitespace text, and a child element fails the
     * end-tag check.
     */
    private static FeedSource parseLink(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        FeedSource.Builder source = new FeedSource.Builder();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
        source.setRel(parser.getAttributeValue(null, "rel"));
        source.setHref(parser.getAttributeValue(null, "href"));
        source.setType(parser.getAttributeValue(null, "type"));
        source.setTitle(parser.getAttributeValue(null, "title"));
        parser.nextTag(); // empty link
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
        return source.build();
    }

    /**
     * Builds one Atom entry. Content and summary are held until the end so that content wins when
     * both are non-empty; the chosen text goes through SHelper.innerTrim, and when both are null
     * or empty no content is set. published and updated both call setDate, so the one that appears
     * later in the entry is applied last.
     */
    private static FeedItem parseEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "entry");
        FeedItem.Builder item = new FeedItem.Builder();
        String rawContent = null;
        String rawSummary = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                item.setTitle(parseTitle(parser));
            } else if (name.equals("summary")) {
                rawSummary = readNamedText(parser, name);
            } else if (name.equals("content")) {
                rawContent = readNamedText(parser, name);
            } else if (name.equals("link")) {
                item.setLink(parseLink(parser, name));
            } else if (name.equals("published")) {
                item.setDate(readText(parser));
            } else if (name.equals("dc:creator")) {
                item.setAuthor(readNamedText(parser, name));
            } else if (name.equals("updated")) {
                item.setDate(readText(parser));
            } else if (name.equals("id")) {
                skipElement(parser);
            } else if (name.equals("category")) {
                skipElement(parser);
            } else {
                skipElement(parser);
            }
        }
        if (!TextUtils.isEmpty(rawContent)) {
            item.setContent(de.a.a.SHelper.innerTrim(rawContent));
        } else if (!TextUtils.isEmpty(rawSummary)) {
            item.setContent(de.a.a.SHelper.innerTrim(rawSummary));
        }
        return item.build();
    }

    /**
     * Builds one RSS item. content starts empty, description is read only while content is still
     * null or empty, and content:encoded always assigns. So
     * <description>A</description><content:encoded>B</content:encoded> gives B, the reverse order
     * also gives B, and an empty <content:encoded/> (null) before a description lets the
     * description through. The final value, possibly empty or null, is set without innerTrim.
     */
    private static FeedItem parseRssItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "item");
        FeedItem.Builder item = new FeedItem.Builder();
        String content = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                item.setTitle(readText(parser));
            } else if (name.equals("description")) {
                if (TextUtils.isEmpty(content)) {
                    content = readText(parser);
                } else {
                    skipElement(parser);
                }
            } else if (name.equals("dc:creator")) {
                item.setAuthor(readNamedText(parser, name));
            } else if (name.equals("content:encoded")) {
                content = readText(parser);
            } else if (name.equals("link")) {
                // The link text becomes the href of a new source.
                FeedSource.Builder sourceBuilder = new FeedSource.Builder();
                sourceBuilder.setHref(readText(parser));
                item.setLink(sourceBuilder.build());
            } else if (name.equals("enclosure")) {
                // Enclosure and media:thumbnail both add to the item's media set.
                parseEnclosure(parser, item);
            } else if (name.equals("pubDate")) {
                item.setDate(readText(parser));
            } else if (name.equals("category")) {
                // Each category element adds one entry; an empty element passes null.
                item.addCategory(readText(parser));
            } else if (name.equals("media:thumbnail")) {
                parseThumbnail(parser, item);
            } else {
                skipElement(parser);
            }
        }
        item.setContent(content);
        return item.build();
    }

    /**
     * Adds the enclosure as media only when it has a type that MediaType.parse rejects or whose
     * top-level type is image. So image/jpeg is added, audio/mpeg is not, and a missing type adds
     * nothing. A length that is empty or not a number leaves the length unset.
     */
    private static void parseEnclosure(XmlPullParser parser, FeedItem.Builder item) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "enclosure");
        Media.Builder enclosure = new Media.Builder();
        enclosure.setUrl(parser.getAttributeValue(null, "url"));
        String type = parser.getAttributeValue(null, "type");
        enclosure.setType(type);
        String length = parser.getAttributeValue(null, "length");
        try {
            if (!TextUtils.isEmpty(length)) {
                enclosure.setLength(Long.parseLong(length));
            }
        } catch (NumberFormatException e) {
            // not an important error, we can move on
        }
        if (!TextUtils.isEmpty(type)) {
            MediaType contentType = MediaType.parse(type);
            // if it is not a contentType or it is an image, check if we can use a thumbnail

            if (contentType == null || "image".equals(contentType.type())) {
                try {
                    item.addMedia(enclosure.build());
                } catch (NumberFormatException e) {
                    // something failed, we just don't get the image url
                }
            }
        }
        // The enclosure must be empty, so nextTag lands on its end tag, where the item loop
        // expects the parser to be.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "enclosure");
    }

    /**
     * Always adds a thumbnail media with its url. Height and width are set only when they parse as
     * integers, so height="abc" is dropped while the thumbnail is kept. Like enclosure, the
     * element must be empty.
     */
    private static void parseThumbnail(XmlPullParser parser, FeedItem.Builder item) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "media:thumbnail");
        Media.Builder thumbnail = new Media.Builder();
        thumbnail.setUrl(parser.getAttributeValue(null, "url"));
        String height = parser.getAttributeValue(null, "height");
        try {
            if (!TextUtils.isEmpty(height)) {
                thumbnail.setHeight(Integer.parseInt(height));
            }
        } catch (NumberFormatException e) {
            // not an important error, we can move on
        }
        String width = parser.getAttributeValue(null, "width");
        try {
            if (!TextUtils.isEmpty(width)) {
                thumbnail.setWidth(Integer.parseInt(width));
            }
        } catch (NumberFormatException e) {
            // not an important error, we can move on
        }
        item.addMedia(thumbnail.build());
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, NAMESPACE, "media:thumbnail");
    }

    /**
     * Reads the channel image from its child elements rather than from attributes.
     */
    private static Media parseImage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "image");
        Media.Builder image = new Media.Builder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                image.setTitle(readText(parser));
            } else if (name.equals("link")) {
                image.setLink(readText(parser));
            } else if (name.equals("url")) {
                image.setUrl(readText(parser));
            } else if (name.equals("description")) {
                image.setDescription(readText(parser));
            } else if (name.equals("height")) {
                // readText returns null for an empty <height/>, and Integer.parseInt(null) throws
                // NumberFormatException, so empty and non-numeric sizes are both ignored; the
                // parser is already on the end tag either way.
                try {
                    image.setHeight(Integer.parseInt(readText(parser)));
                } catch (NumberFormatException e) {
                    // not an important error, we can move on
                }
            } else if (name.equals("width")) {
                try {
                    image.setWidth(Integer.parseInt(readText(parser)));
                } catch (NumberFormatException e) {
                    // not an important error, we can move on
                }
            } else {
                skipElement(parser);
            }
        }
        return image.build();
    }

    /**
     * Skips a whole element and its subtree by counting nesting depth, ending on the element's own
     * end tag. For <a><b/>x</a> started on a, <b> raises depth to 2, </b> lowers it to 1, the text
     * is ignored, and </a> brings it to 0 and stops. It must be called on a start tag; anything
     * else throws IllegalStateException.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Unchecked and without a message. In this class it is thrown only for RDF roots, and
     * fetchFeed passes it to onError.
     */
    public static class FeedParseException extends RuntimeException {
    }
}
