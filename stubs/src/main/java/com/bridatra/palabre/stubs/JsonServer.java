package com.bridatra.palabre.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the two stand-in servers of this folder (FeedlyServer, PalabreApiServer): a JDK HttpServer bound to the
 * loopback address that hands each request under its path prefix to handle(), one request at a time, and writes what
 * handle() returns as JSON. State lives in the subclass, in memory, seeded from a JSON data file beside it.
 */
abstract class JsonServer {

    /** A refused request: its HTTP status and the message sent back in the error body. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String prefix;
    private HttpServer server;

    JsonServer(String prefix) {
        this.prefix = prefix;
    }

    /**
     * path is the decoded request path after the prefix. Returns what is sent as JSON with status 200, or null when
     * the handler answered by itself.
     */
    abstract Object handle(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException;

    /** Listens on the loopback address; port 0 takes a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(prefix, this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL that the app's base-URL setting takes, ending with a slash. */
    public String getBaseUrl() {
        try {
            return new URI("http", null, server.getAddress().getAddress().getHostAddress(), getPort(), prefix, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            synchronized (this) {
                body = handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(prefix.length()),
                        query(exchange.getRequestURI().getRawQuery()));
            }
            if (body == null) {
                exchange.close();
                return;
            }
        } catch (Fail fail) {
            status = fail.status;
            body = error(status, fail.getMessage());
        } catch (RuntimeException e) {
            // A body that isn't the JSON the endpoint reads.
            status = 400;
            body = error(status, "bad request: " + e);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", status);
        error.addProperty("errorMessage", message);
        return error;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonElement body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    /** The strings of a JSON array member, nulls left out; empty when the member is missing. */
    static List<String> strings(JsonObject object, String key) {
        List<String> strings = new ArrayList<>();
        if (object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                if (!element.isJsonNull()) {
                    strings.add(element.getAsString());
                }
            }
        }
        return strings;
    }

    /** A string member, or null when it is missing or null. */
    static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** What main() does for each server: starts it on the port given (a free one without) and prints its URL. */
    static void run(JsonServer server, String[] args) throws IOException {
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getClass().getSimpleName() + " listening at " + server.getBaseUrl());
    }

    /** Reads the data file that seeds the state, a resource beside the class. */
    JsonObject seed(String name) {
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
