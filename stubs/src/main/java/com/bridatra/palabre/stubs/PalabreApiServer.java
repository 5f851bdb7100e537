package com.bridatra.palabre.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own web API (core/palabreapi), which can't be had here: featured extensions, recommended
 * sources by language and source images, on the loopback address under /api/, seeded from palabre-api.json and kept
 * in memory. A source image that the server lacks is answered with an upload token; a PUT with that token stores
 * the image URL that the app found, and later reads serve it back.
 */
public class PalabreApiServer extends JsonServer {

    private final JsonArray extensions;
    private final JsonObject recommendations;
    /** Feed URL (the app's dataUrl) to the URL of its image. */
    private final Map<String, String> images = new HashMap<>();
    /** Feed URL to the upload token handed out for it. */
    private final Map<String, String> tokens = new HashMap<>();

    public PalabreApiServer() {
        super("/api/");
        JsonObject data = seed("palabre-api.json");
        extensions = data.getAsJsonArray("extensions");
        recommendations = data.getAsJsonObject("recommendations");
        for (Map.Entry<String, JsonElement> image : data.getAsJsonObject("images").entrySet()) {
            images.put(image.getKey(), image.getValue().getAsString());
        }
    }

    public static void main(String[] args) throws IOException {
        run(new PalabreApiServer(), args);
    }

    @Override
    Object handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        String route = method + " " + path;
        if (route.equals("GET featured_extension.json")) {
            JsonObject featured = new JsonObject();
            featured.add("extensions", extensions);
            return featured;
        } else if (route.startsWith("GET categorysource/all/")) {
            return recommendations(path.substring("categorysource/all/".length()));
        } else if (route.equals("GET source/img/")) {
            return image(required(query.get("dataUrl")));
        } else if (route.equals("POST source/img/")) {
            JsonArray found = new JsonArray();
            for (String dataUrl : strings(body(exchange).getAsJsonObject(), "ids")) {
                found.add(image(dataUrl));
            }
            return found;
        } else if (route.equals("PUT source/")) {
            // The app sends the image URL as sourceId and the token as sourceLabel.
            String dataUrl = required(query.get("dataUrl"));
            JsonObject update = body(exchange).getAsJsonObject();
            String token = string(update, "sourceLabel");
            String imageUrl = string(update, "sourceId");
            if (token == null || !token.equals(tokens.get(dataUrl))) {
                throw new Fail(403, "no upload token for " + dataUrl);
            } else if (imageUrl == null || imageUrl.isEmpty()) {
                throw new Fail(400, "no image URL");
            }
            tokens.remove(dataUrl);
            images.put(dataUrl, imageUrl);
            return new JsonObject();
        }
        throw new Fail(404, "no such endpoint: " + route);
    }

    private static String required(String dataUrl) {
        if (dataUrl == null || dataUrl.isEmpty()) {
            throw new Fail(400, "dataUrl is required");
        }
        return dataUrl;
    }

    /** The stored image of a source, or an upload token when there is none yet. */
    private JsonObject image(String dataUrl) {
        JsonObject image = new JsonObject();
        image.addProperty("dataUrl", dataUrl);
        if (images.containsKey(dataUrl)) {
            image.addProperty("imageUrl", images.get(dataUrl));
        } else {
            image.addProperty("token", tokens.computeIfAbsent(dataUrl, url -> UUID.randomUUID().toString()));
        }
        return image;
    }

    /** The categories of a language (the first language of the data file when it has none) and every language. */
    private JsonObject recommendations(String language) {
        JsonArray languages = new JsonArray();
        for (String code : recommendations.keySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("language", code);
            languages.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("categories", recommendations.has(language) ? recommendations.get(language)
                : recommendations.get(recommendations.keySet().iterator().next()));
        result.add("languages", languages);
        return result;
    }
}
