package com.bridatra.palabre.testing;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A loopback server for the tests: a path serves the test resource feeds/name, where name is what routes gives for
 * the path (the path itself when it has none), /bytes/n serves n bytes; anything else is a 404.
 */
public class FeedServer {

    public static MockWebServer start() throws IOException {
        return start(new HashMap<String, String>());
    }

    public static MockWebServer start(final Map<String, String> routes) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/bytes/"))
                    return new MockResponse().setBody(new Buffer().write(new byte[Integer.parseInt(request.getPath().substring(7))]));
                String path = routes.containsKey(request.getPath()) ? routes.get(request.getPath()) : request.getPath();
                InputStream in = FeedServer.class.getResourceAsStream("/feeds" + path);
                if (in == null) return new MockResponse().setResponseCode(404);
                try {
                    return new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        return server;
    }
}
