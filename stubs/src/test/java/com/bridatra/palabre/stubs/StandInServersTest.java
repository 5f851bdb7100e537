package com.bridatra.palabre.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the stand-in servers that the app's Feedly sync, sign-in and source icons rest on. */
public class StandInServersTest {

    private static final String USER = "user/6a1f0c52-8d3e-4b7a-9e21-3c5d7f90b1e4/";
    private static final String CLIENT = "\"client_id\":\"YOUR_FEEDLY_CLIENT_ID\",\"client_secret\":\"YOUR_FEEDLY_CLIENT_SECRET\"";
    private final FeedlyServer feedly = new FeedlyServer();
    private final PalabreApiServer api = new PalabreApiServer();
    private String token;
    private int status;
    private String location;

    @Before
    public void start() throws IOException {
        feedly.start(0);
        api.start(0);
    }

    @After
    public void stop() {
        feedly.stop();
        api.stop();
    }

    private String call(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        if (token != null) {
            connection.setRequestProperty("Authorization", "OAuth " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        location = connection.getHeaderField("Location");
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private JsonElement json(String method, String path, String body) throws IOException {
        return JsonParser.parseString(call(method, feedly.getBaseUrl() + path, body));
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private String signIn() throws IOException {
        call("GET", feedly.getBaseUrl() + "auth/auth?response_type=code&client_id=YOUR_FEEDLY_CLIENT_ID&redirect_uri="
                + encode("palabre://feedlyauth"), null);
        assertEquals(302, status);
        assertTrue(location, location.startsWith("palabre://feedlyauth?code="));
        return location.substring(location.indexOf("code=") + 5);
    }

    /** Exchanges an authorization code for tokens. */
    private JsonObject exchange(String code) throws IOException {
        return json("POST", "auth/token", "{\"grant_type\":\"authorization_code\",\"redirect_uri\":\"palabre://feedlyauth\",\"code\":\""
                + code + "\"," + CLIENT + "}").getAsJsonObject();
    }

    @Test
    public void signInCodeServesOnceAndAnExpiredTokenIsRefreshed() throws IOException {
        String code = signIn();
        JsonObject tokens = exchange(code);
        assertEquals("6a1f0c52-8d3e-4b7a-9e21-3c5d7f90b1e4", tokens.get("id").getAsString());
        call("POST", feedly.getBaseUrl() + "auth/token", "{\"grant_type\":\"authorization_code\",\"redirect_uri\":\"palabre://feedlyauth\",\"code\":\""
                + code + "\"," + CLIENT + "}");
        assertEquals(400, status);

        token = tokens.get("access_token").getAsString();
        assertEquals("6a1f0c52-8d3e-4b7a-9e21-3c5d7f90b1e4", json("GET", "profile", null).getAsJsonObject().get("id").getAsString());
        feedly.expireAccessTokens();
        // The client's authenticator refreshes only on a 401 whose body says "expired".
        assertTrue(call("GET", feedly.getBaseUrl() + "categories", null).contains("expired"));
        assertEquals(401, status);
        token = "unknown";
        assertFalse(call("GET", feedly.getBaseUrl() + "categories", null).contains("expired"));
        assertEquals(401, status);

        token = json("POST", "auth/token", "{\"grant_type\":\"refresh_token\",\"refresh_token\":\""
                + tokens.get("refresh_token").getAsString() + "\"," + CLIENT + "}").getAsJsonObject().get("access_token").getAsString();
        assertEquals(2, json("GET", "categories", null).getAsJsonArray().size());
    }

    @Test
    public void marksReachStreamsEntriesAndLaterMarkerReads() throws IOException {
        token = exchange(signIn()).get("access_token").getAsString();
        String unread = "streams/ids?count=5000&newerThan=0&unreadOnly=true&streamId=" + encode(USER + "category/global.all");
        String phone = "Tq1p9Xw3sG0=_18ff2a0c000:1a:tech";
        String soup = "Kt4m8Zr1pL6=_18ff0b9f000:3a:kit";
        assertTrue(json("GET", unread, null).toString().contains(phone));

        long before = System.currentTimeMillis() - 1;
        json("POST", "markers", "{\"action\":\"markAsRead\",\"type\":\"entries\",\"entryIds\":[\"" + phone + "\"]}");
        json("POST", "markers", "{\"action\":\"markAsSaved\",\"type\":\"entries\",\"entryIds\":[\"" + phone + "\"]}");
        json("POST", "markers", "{\"action\":\"markAsUnsaved\",\"type\":\"entries\",\"entryIds\":[\"Sc7r2Vb8nQ4=_18fefc7d600:2b:sci\"]}");
        json("POST", "markers", "{\"action\":\"markAsRead\",\"type\":\"feeds\",\"feedIds\":[\"feed/http://kitchen.example/atom.xml\"],\"asOf\":1718620000000}");
        assertFalse(json("GET", unread, null).toString().contains(phone));
        assertFalse(json("GET", unread, null).toString().contains(soup));

        JsonObject entry = json("POST", "entries/.mget", "{\"ids\":[\"" + phone + "\"]}").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("false", entry.get("unread").getAsString());
        assertTrue(entry.get("tags").toString().contains(USER + "tag/global.saved"));
        JsonObject tags = json("GET", "markers/tags", null).getAsJsonObject().getAsJsonObject("taggedEntries");
        assertTrue(tags.get(USER + "tag/global.saved").toString().contains(phone));
        assertTrue(tags.get(USER + "tag/global.unsaved").toString().contains("Sc7r2Vb8nQ4=_18fefc7d600:2b:sci"));

        JsonObject reads = json("GET", "markers/reads?newerThan=" + before, null).getAsJsonObject();
        assertTrue(reads.get("entries").toString().contains(phone));
        assertEquals("[{\"id\":\"feed/http://kitchen.example/atom.xml\",\"asOf\":1718620000000}]", reads.get("feeds").toString());
        json("POST", "markers", "{\"action\":\"keepUnread\",\"type\":\"entries\",\"entryIds\":[\"" + phone + "\"]}");
        reads = json("GET", "markers/reads?newerThan=" + before, null).getAsJsonObject();
        assertEquals("[\"" + phone + "\"]", reads.get("unread").toString());
        assertEquals(0, json("GET", "markers/reads?newerThan=" + System.currentTimeMillis(), null).getAsJsonObject().getAsJsonArray("feeds").size());
    }

    @Test
    public void subscriptionAndCategoryChangesShowInLaterReads() throws IOException {
        token = exchange(signIn()).get("access_token").getAsString();
        String space = USER + "category/Space";
        String found = json("GET", "search/feeds?count=20&query=probes", null).toString();
        assertTrue(found, found.contains("\"feedId\":\"feed/http://orbit.example/feed\""));
        // A category id without the user's id (feedly_user_id not stored) is refused.
        call("POST", feedly.getBaseUrl() + "subscriptions", "{\"id\":\"feed/http://orbit.example/feed\",\"categories\":[{\"id\":\"user//category/Space\"}]}");
        assertEquals(400, status);
        json("POST", "subscriptions", "{\"id\":\"feed/http://orbit.example/feed\",\"categories\":[{\"id\":\"" + space + "\",\"label\":\"Space\"}]}");
        assertTrue(json("GET", "streams/contents?unreadOnly=true&streamId=" + encode(space), null).toString().contains("A probe reaches the ice giant"));

        json("POST", "categories/" + encode(space), "{\"label\":\"Sky\"}");
        assertTrue(json("GET", "subscriptions", null).toString().contains("{\"id\":\"" + space + "\",\"label\":\"Sky\"}"));
        json("DELETE", "categories/" + encode(USER + "category/Tech"), null);
        assertFalse(json("GET", "categories", null).toString().contains("category/Tech"));
        assertFalse(json("GET", "subscriptions", null).toString().contains("category/Tech"));
        json("DELETE", "subscriptions/" + encode("feed/http://orbit.example/feed"), null);
        assertFalse(json("GET", "streams/ids?count=100&streamId=" + encode(USER + "category/global.all"), null).toString().contains("18ff2e8b400"));
    }

    @Test
    public void aSourceImageIsStoredWithItsTokenAndServedBack() throws IOException {
        String img = api.getBaseUrl() + "source/img/";
        JsonObject missing = JsonParser.parseString(call("GET", img + "?dataUrl=" + encode("http://science.example/rss"), null)).getAsJsonObject();
        String upload = api.getBaseUrl() + "source/?dataUrl=" + encode("http://science.example/rss");
        call("PUT", upload, "{\"sourceId\":\"http://science.example/icon.png\",\"sourceLabel\":\"wrong\"}");
        assertEquals(403, status);
        call("PUT", upload, "{\"sourceId\":\"http://science.example/icon.png\",\"sourceLabel\":\"" + missing.get("token").getAsString() + "\"}");
        assertEquals(200, status);
        assertEquals("[{\"dataUrl\":\"http://science.example/rss\",\"imageUrl\":\"http://science.example/icon.png\"}]",
                call("POST", img, "{\"ids\":[\"http://science.example/rss\"]}"));
    }
}
