package com.bridatra.palabre.testing;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** A loopback server for the tests: /name serves the test resource feeds/name, anything else is a 404. */
public class FeedServer {

    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                InputStream in = FeedServer.class.getResourceAsStream("/feeds" + request.getPath());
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
