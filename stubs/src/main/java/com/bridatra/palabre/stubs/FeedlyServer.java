package com.bridatra.palabre.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the Feedly cloud API (v3), which can't be had here: the endpoints that the app's core/feedly client
 * calls, for one account, on the loopback address under /v3/. Its catalogue of feeds, categories, subscriptions,
 * entries and their read and saved state come from feedly.json and live in memory; every write (markers,
 * subscriptions, categories) changes what later reads return. Sign-in: the auth page signs that account in at once
 * and redirects to the redirect_uri with a one-time code; the token exchange checks the client id and secret of the
 * data file. Access tokens expire (tokenLifetimeSeconds, or expireAccessTokens()); a call with an expired one is
 * answered 401 "token expired", an unknown one 401 "unauthorized"; the refresh_token grant gives a new one.
 */
public class FeedlyServer extends JsonServer {

    private final String clientId;
    private final String clientSecret;
    private final long tokenLifetimeMillis;
    private final JsonObject profile;
    private final String user;
    private final Map<String, JsonObject> feeds = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    /** Subscribed feed id to the ids of its categories. */
    private final Map<String, List<String>> subscriptions = new LinkedHashMap<>();
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    private final Set<String> read = new HashSet<>();
    private final Set<String> saved = new LinkedHashSet<>();
    private final Set<String> unsaved = new LinkedHashSet<>();
    /** Entry id to the time it was last marked read or unread. */
    private final Map<String, Long> readChanges = new LinkedHashMap<>();
    /** Feed id to {asOf, time of the mark} of its last "read before" mark. */
    private final Map<String, long[]> feedMarks = new LinkedHashMap<>();
    /** Authorization code to the redirect_uri it was issued for. */
    private final Map<String, String> codes = new HashMap<>();
    /** Access token to the time it expires. */
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();

    public FeedlyServer() {
        super("/v3/");
        JsonObject data = seed("feedly.json");
        clientId = string(data.getAsJsonObject("client"), "id");
        clientSecret = string(data.getAsJsonObject("client"), "secret");
        tokenLifetimeMillis = data.get("tokenLifetimeSeconds").getAsLong() * 1000;
        profile = data.getAsJsonObject("profile");
        user = "user/" + string(profile, "id") + "/";
        for (JsonElement category : data.getAsJsonArray("categories")) {
            categories.put(string(category.getAsJsonObject(), "id"), string(category.getAsJsonObject(), "label"));
        }
        for (JsonElement feed : data.getAsJsonArray("feeds")) {
            feeds.put(string(feed.getAsJsonObject(), "id"), feed.getAsJsonObject());
        }
        for (JsonElement subscription : data.getAsJsonArray("subscriptions")) {
            subscriptions.put(string(subscription.getAsJsonObject(), "id"), strings(subscription.getAsJsonObject(), "categories"));
        }
        for (JsonElement element : data.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            String id = string(entry, "id");
            if (entry.has("unread") && !entry.remove("unread").getAsBoolean()) {
                read.add(id);
            }
            if (entry.has("saved") && entry.remove("saved").getAsBoolean()) {
                saved.add(id);
            }
            entries.put(id, entry);
        }
    }

    public static void main(String[] args) throws IOException {
        run(new FeedlyServer(), args);
    }

    /** Lets every access token issued so far expire, as time would. */
    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    @Override
    Object handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        String route = method + " " + path;
        // Sign-in and the feed catalogue need no token.
        if (route.equals("GET auth/auth")) {
            return authorize(exchange, query);
        } else if (route.equals("POST auth/token")) {
            return token(body(exchange).getAsJsonObject());
        } else if (route.equals("GET search/feeds")) {
            return search(query);
        } else if (route.equals("POST feeds/.mget")) {
            JsonArray found = new JsonArray();
            for (JsonElement id : body(exchange).getAsJsonArray()) {
                if (feeds.containsKey(id.getAsString())) {
                    found.add(describe(id.getAsString()));
                }
            }
            return found;
        } else if (route.startsWith("GET feeds/")) {
            return describe(knownFeed(path.substring("feeds/".length())));
        }
        checkToken(exchange);
        switch (route) {
            case "GET profile":
                return profile;
            case "GET categories":
                return categoryList();
            case "GET subscriptions":
                JsonArray list = new JsonArray();
                for (Map.Entry<String, List<String>> subscription : subscriptions.entrySet()) {
                    JsonObject feed = describe(subscription.getKey());
                    feed.add("categories", categoryList(subscription.getValue()));
                    list.add(feed);
                }
                return list;
            case "POST subscriptions":
                return subscribe(body(exchange).getAsJsonObject());
            case "GET streams/ids":
                JsonArray ids = new JsonArray();
                stream(query).forEach(ids::add);
                JsonObject idPage = new JsonObject();
                idPage.add("ids", ids);
                return idPage;
            case "GET streams/contents":
                JsonObject contents = new JsonObject();
                contents.addProperty("id", query.get("streamId"));
                contents.add("items", served(stream(query)));
                return contents;
            case "POST entries/.mget":
                return served(strings(body(exchange).getAsJsonObject(), "ids"));
            case "GET markers/reads":
                return reads(query.containsKey("newerThan") ? Long.parseLong(query.get("newerThan")) : 0);
            case "GET markers/tags":
                JsonObject tagged = new JsonObject();
                tagged.add(user + "tag/global.saved", gson.toJsonTree(saved));
                tagged.add(user + "tag/global.unsaved", gson.toJsonTree(unsaved));
                JsonObject tags = new JsonObject();
                tags.add("taggedEntries", tagged);
                return tags;
            case "POST markers":
                mark(body(exchange).getAsJsonObject());
                return new JsonObject();
            default:
                if (route.startsWith("POST categories/")) {
                    String label = string(body(exchange).getAsJsonObject(), "label");
                    if (label == null || label.isEmpty()) {
                        throw new Fail(400, "label is required");
                    }
                    categories.put(knownCategory(path.substring("categories/".length())), label);
                    return new JsonObject();
                } else if (route.startsWith("DELETE categories/")) {
                    String category = knownCategory(path.substring("categories/".length()));
                    categories.remove(category);
                    subscriptions.values().forEach(categoryIds -> categoryIds.remove(category));
                    return new JsonObject();
                } else if (route.startsWith("DELETE subscriptions/")) {
                    if (subscriptions.remove(path.substring("subscriptions/".length())) == null) {
                        throw new Fail(404, "not subscribed: " + path);
                    }
                    return new JsonObject();
                }
                throw new Fail(404, "no such endpoint: " + route);
        }
    }

    private Object authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || !clientId.equals(query.get("client_id")) || redirect == null || redirect.isEmpty()) {
            throw new Fail(400, "invalid authorization request");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, redirect);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
        return null;
    }

    private JsonObject token(JsonObject request) {
        if (!clientId.equals(string(request, "client_id")) || !clientSecret.equals(string(request, "client_secret"))) {
            throw new Fail(400, "invalid client");
        }
        JsonObject token = new JsonObject();
        token.addProperty("id", string(profile, "id"));
        if ("authorization_code".equals(string(request, "grant_type"))) {
            // A code serves once, and only with the redirect_uri it was issued for.
            String redirect = codes.remove(String.valueOf(string(request, "code")));
            if (redirect == null || !redirect.equals(string(request, "redirect_uri"))) {
                throw new Fail(400, "invalid grant");
            }
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
            token.addProperty("refresh_token", refreshToken);
        } else if (!"refresh_token".equals(string(request, "grant_type")) || !refreshTokens.contains(string(request, "refresh_token"))) {
            throw new Fail(400, "invalid grant");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + tokenLifetimeMillis);
        token.addProperty("access_token", accessToken);
        token.addProperty("expires_in", tokenLifetimeMillis / 1000);
        token.addProperty("token_type", "Bearer");
        return token;
    }

    private void checkToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = authorization == null ? null : accessTokens.get(authorization.substring(authorization.indexOf(' ') + 1));
        if (expiry == null) {
            throw new Fail(401, "unauthorized");
        } else if (expiry <= System.currentTimeMillis()) {
            throw new Fail(401, "token expired");
        }
    }

    private String knownFeed(String id) {
        if (!feeds.containsKey(id)) {
            throw new Fail(404, "unknown feed: " + id);
        }
        return id;
    }

    private String knownCategory(String id) {
        if (!categories.containsKey(id)) {
            throw new Fail(404, "unknown category: " + id);
        }
        return id;
    }

    private JsonObject describe(String feedId) {
        JsonObject feed = feeds.get(feedId).deepCopy();
        feed.addProperty("feedId", feedId);
        return feed;
    }

    private JsonArray categoryList() {
        return categoryList(new ArrayList<>(categories.keySet()));
    }

    private JsonArray categoryList(List<String> ids) {
        JsonArray list = new JsonArray();
        for (String id : ids) {
            JsonObject category = new JsonObject();
            category.addProperty("id", id);
            category.addProperty("label", categories.get(id));
            list.add(category);
        }
        return list;
    }

    /** Feeds whose title, site, description, topics or id contain the query, most followed first. */
    private JsonObject search(Map<String, String> query) {
        String words = String.valueOf(query.get("query")).toLowerCase();
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        JsonArray results = new JsonArray();
        feeds.keySet().stream()
                .filter(id -> (id + " " + string(feeds.get(id), "title") + " " + string(feeds.get(id), "website") + " "
                        + string(feeds.get(id), "description") + " " + strings(feeds.get(id), "topics")).toLowerCase().contains(words))
                .sorted(Comparator.comparingLong((String id) -> feeds.get(id).get("subscribers").getAsLong()).reversed())
                .limit(count)
                .forEach(id -> results.add(describe(id)));
        JsonObject found = new JsonObject();
        found.addProperty("hint", query.get("query"));
        found.add("results", results);
        return found;
    }

    /** Subscribes to a feed of the catalogue, or sets its categories; categories not known yet are created. */
    private JsonObject subscribe(JsonObject request) {
        String feed = knownFeed(string(request, "id"));
        List<String> ids = new ArrayList<>();
        if (request.has("categories")) {
            for (JsonElement element : request.getAsJsonArray("categories")) {
                String id = string(element.getAsJsonObject(), "id");
                if (id == null || !id.startsWith(user + "category/") || id.length() == (user + "category/").length()) {
                    throw new Fail(400, "not a category of this user: " + id);
                }
                String label = string(element.getAsJsonObject(), "label");
                categories.putIfAbsent(id, label != null ? label : id.substring(id.lastIndexOf('/') + 1));
                ids.add(id);
            }
        }
        subscriptions.put(feed, ids);
        return new JsonObject();
    }

    private String feedOf(String entryId) {
        return string(entries.get(entryId).getAsJsonObject("origin"), "streamId");
    }

    private long crawled(String entryId) {
        return entries.get(entryId).get("crawled").getAsLong();
    }

    /** The ids of a stream (a feed, a category, all subscriptions or the saved tag), newest first. */
    private List<String> stream(Map<String, String> query) {
        String streamId = String.valueOf(query.get("streamId"));
        Predicate<String> inStream;
        if (streamId.startsWith("feed/")) {
            inStream = id -> feedOf(id).equals(streamId);
        } else if (streamId.equals(user + "category/global.all")) {
            inStream = id -> subscriptions.containsKey(feedOf(id));
        } else if (streamId.equals(user + "tag/global.saved")) {
            inStream = saved::contains;
        } else if (categories.containsKey(streamId)) {
            inStream = id -> subscriptions.getOrDefault(feedOf(id), new ArrayList<>()).contains(streamId);
        } else {
            throw new Fail(404, "unknown stream: " + streamId);
        }
        long newerThan = query.containsKey("newerThan") ? Long.parseLong(query.get("newerThan")) : 0;
        boolean unreadOnly = "true".equals(query.get("unreadOnly"));
        // Stream results always come newest first, cut at count, with no continuation. The Feedly
        // API also accepts ranked=oldest, and it returns a continuation when more ids are left, so
        // a client of this stub never gets a second page.
        return entries.keySet().stream()
                .filter(inStream)
                .filter(id -> crawled(id) > newerThan && !(unreadOnly && read.contains(id)))
                .sorted(Comparator.comparingLong(this::crawled).reversed())
                .limit(query.containsKey("count") ? Long.parseLong(query.get("count")) : 20)
                .collect(Collectors.toList());
    }

    /** Entries as sent: what is held, with their current unread state and saved tag; unknown ids are left out. */
    private JsonArray served(List<String> ids) {
        JsonArray served = new JsonArray();
        for (String id : ids) {
            if (entries.containsKey(id)) {
                JsonObject entry = entries.get(id).deepCopy();
                entry.addProperty("unread", !read.contains(id));
                if (saved.contains(id)) {
                    JsonObject tag = new JsonObject();
                    tag.addProperty("id", user + "tag/global.saved");
                    tag.addProperty("label", "Saved For Later");
                    JsonArray tags = new JsonArray();
                    tags.add(tag);
                    entry.add("tags", tags);
                }
                served.add(entry);
            }
        }
        return served;
    }

    private void mark(JsonObject request) {
        String action = string(request, "action");
        String type = string(request, "type");
        long now = System.currentTimeMillis();
        if ("entries".equals(type) && Arrays.asList("markAsRead", "keepUnread", "markAsSaved", "markAsUnsaved").contains(action)) {
            for (String id : strings(request, "entryIds")) {
                if (!entries.containsKey(id)) {
                    continue;
                }
                if (action.equals("markAsRead") || action.equals("keepUnread")) {
                    if (action.equals("markAsRead")) {
                        read.add(id);
                    } else {
                        read.remove(id);
                    }
                    readChanges.put(id, now);
                } else if (action.equals("markAsSaved")) {
                    saved.add(id);
                    unsaved.remove(id);
                } else if (saved.remove(id)) {
                    unsaved.add(id);
                }
            }
        } else if (("feeds".equals(type) || "categories".equals(type)) && "markAsRead".equals(action)) {
            // The mark's cut-off comes only from asOf here. The Feedly API also accepts
            // lastReadEntryId in its place for feed and category marks.
            long asOf = request.get("asOf").getAsLong();
            Set<String> marked = new LinkedHashSet<>();
            for (String id : strings(request, type.equals("feeds") ? "feedIds" : "categoryIds")) {
                if (type.equals("feeds")) {
                    marked.add(id);
                } else {
                    subscriptions.forEach((feed, categoryIds) -> {
                        if (categoryIds.contains(id)) {
                            marked.add(feed);
                        }
                    });
                }
            }
            for (String feed : marked) {
                feedMarks.put(feed, new long[]{asOf, now});
                entries.keySet().stream().filter(id -> feedOf(id).equals(feed) && crawled(id) <= asOf).forEach(read::add);
            }
        } else {
            throw new Fail(400, "unknown marker: " + action + " " + type);
        }
    }

    /** Read and unread marks and "read before" marks of feeds made after newerThan. */
    private JsonObject reads(long newerThan) {
        JsonArray readIds = new JsonArray();
        JsonArray unreadIds = new JsonArray();
        readChanges.forEach((id, time) -> {
            if (time > newerThan) {
                (read.contains(id) ? readIds : unreadIds).add(id);
            }
        });
        JsonArray feedList = new JsonArray();
        feedMarks.forEach((feed, mark) -> {
            if (mark[1] > newerThan) {
                JsonObject item = new JsonObject();
                item.addProperty("id", feed);
                item.addProperty("asOf", mark[0]);
                feedList.add(item);
            }
        });
        JsonObject reads = new JsonObject();
        reads.add("entries", readIds);
        reads.add("unread", unreadIds);
        reads.add("feeds", feedList);
        return reads;
    }
}
