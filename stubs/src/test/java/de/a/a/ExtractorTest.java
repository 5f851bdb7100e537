package de.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ExtractorTest {

    private static final String NAV = "<nav class='menu'><a href='/a'>World news and politics today</a> "
            + "<a href='/b'>Sports results and more, live from everywhere</a></nav>";
    private static final String STORY = "<div class='story'><p>The river rose by two metres overnight, and the town "
            + "council met at dawn to plan, once more, the evacuation of the lower streets.</p><img src='/img/river.jpg'>"
            + "<p>Volunteers filled sandbags, carried them to the bridge, and stayed until the water fell again.</p>"
            + "<div class='share'><a href='/s'>Share this story with your friends</a></div></div>";
    private static final String SIDEBAR = "<div class='sidebar'><p>Subscribe to our newsletter, and get offers, deals, "
            + "and more in your inbox, every single day.</p></div>";

    private static String page(String head, String body) {
        return "<html><head>" + head + "</head><body>" + NAV + body + "<footer><p>Copyright, all rights reserved, "
                + "this site and its partners, since long ago.</p></footer></body></html>";
    }

    @Test
    public void mainTextIsChosenOverNavigationAndBoilerplate() {
        e_2 result = new a_2().e(page("", SIDEBAR + STORY));
        String text = result.k().text();
        assertTrue(text.startsWith("The river rose"));
        assertTrue(text.contains("Volunteers filled sandbags"));
        assertFalse(text.contains("newsletter"));
        assertFalse(text.contains("Sports results"));
        assertFalse(text.contains("Share this story"));
    }

    @Test
    public void topImageIsTheNamedOneElseTheContentsFirst() {
        String named = page("<meta property='og:image' content='http://pics.example/lead.png'>"
                + "<link rel='shortcut icon' href='/favicon.png'>", STORY);
        e_2 result = new a_2().e(named);
        assertEquals("http://pics.example/lead.png", result.g());
        assertEquals("/favicon.png", result.b());
        e_2 plain = new a_2().e(page("", "<img src='/logo.gif' width='1'>" + STORY));
        assertEquals("/img/river.jpg", plain.g());
        assertEquals("", plain.b());
    }

    @Test
    public void fetchedPageResolvesLinksAndPrefersTheBlockOfTheHint() throws Exception {
        String other = "<div class='article'><p>An older article about the harbour, with its boats, its nets, and its "
                + "long history of storms, told at length for the curious reader.</p><p>More about the harbour, its "
                + "people, its trade, and its famous fish market, open every morning.</p></div>";
        byte[] body = page("", other + STORY).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            e_2 plain = new c_2().a(base + "/news/1", 5000, true, null);
            assertTrue(plain.k().text().startsWith("An older article"));
            e_2 hinted = new c_2().a(base + "/news/1", 5000, true, "The river  rose by two metres overnight, and");
            assertTrue(hinted.k().text().startsWith("The river rose"));
            assertEquals(base + "/img/river.jpg", hinted.k().select("img").attr("src"));
        } finally {
            server.stop(0);
        }
    }
}
