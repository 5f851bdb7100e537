package com.bridatra.palabre.ui.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.source.SourceColumns;
import com.bridatra.palabre.stubs.PalabreApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sources screen (RSS): the list by category, adding by link, icons, categories' actions, OPML. */
@RunWith(RobolectricTestRunner.class)
public class ManageSourcesTest {

    private static PalabreApiServer api;
    private MockWebServer web;
    private final AtomicInteger pageRequests = new AtomicInteger();
    private ManageSourcesActivity activity;

    @Before
    public void setUp() throws Exception {
        if (api == null) {
            api = new PalabreApiServer();
            api.start(0);
            System.setProperty("palabre.api.baseUrl", api.getBaseUrl());
            // Hosts of the stand-ins' data (*.example) are never looked up: only loopback is reached.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    String host = uri.getHost();
                    return host.equals("localhost") || host.startsWith("127.") ? Collections.singletonList(Proxy.NO_PROXY)
                            : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
        }
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String base = web.url("/").toString();
                switch (request.getPath()) {
                    case "/harbour/feed":
                        return new MockResponse().setBody("<rss version=\"2.0\"><channel><title>Harbour News</title><link>" + base
                                + "harbour/</link><description>Boats and tides</description></channel></rss>");
                    case "/harbour/":
                        pageRequests.incrementAndGet();
                        return new MockResponse().setBody("<html><head><link rel=\"icon\" href=\"/harbour/icon.png\"></head><body>Harbour</body></html>");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        web.start();
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
    }

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    @Test
    public void aFeedAddedByLinkIsListedUnderItsCategoryWithTheIconOfItsSiteThenUnsubscribed() throws Exception {
        String feed = web.url("/harbour/feed").toString();
        String icon = web.url("/harbour/icon.png").toString();
        start();
        addByLink(feed);
        // The icon is found on the site's page, given to the app's API and shown with the result.
        waitFor(() -> icon.equals(storedImage(feed)));
        idle();
        click(R.id.add_button);
        DialogFragment dialog = dialog("AddSourceDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.new_category)).setText("Harbours");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.back_button);
        waitFor(() -> rows().contains("Harbours/Harbour News"));
        assertEquals(icon, column("icon_url"));
        assertEquals(feed, column("data_url"));

        // Unsubscribing deletes the source.
        clickRowMenu("Harbour News", R.id.unsubscribe);
        confirm();
        waitFor(() -> !rows().contains("Harbours/Harbour News"));
        assertEquals(0, count(SourceColumns.getContentUri()));

        // Added again, it gets its icon from the app's API: the site's page isn't read again.
        addByLink(feed);
        waitFor(() -> "Harbour News".equals(text(R.id.title)));
        idle();
        click(R.id.add_button);
        dialog = dialog("AddSourceDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(SourceColumns.getContentUri()) == 1);
        assertEquals(icon, column("icon_url"));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void anEmptyLinkIsRefused() throws Exception {
        start();
        addByLink("");
        waitFor(() -> snackbar() != null);
        assertEquals(activity.getString(R.string.error_rss_link), snackbar());
        assertEquals(View.GONE, activity.findViewById(R.id.result_container).getVisibility());
        assertEquals(0, count(SourceColumns.getContentUri()));
    }

    // The screen

    private void start() {
        activity = Robolectric.buildActivity(ManageSourcesActivity.class).setup().get();
        idle();
    }

    private void addByLink(String link) {
        click(R.id.floating_action);
        click(R.id.bottom_link);
        ((EditText) activity.findViewById(R.id.search_view)).setText(link);
        click(R.id.search_button);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertTrue(view + " is shown", view.isShown());
        view.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " is shown", dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** The list's rows as category/source (a category without sources has an empty source). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = ((StickyListHeadersListView) activity.findViewById(R.id.source_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Source2 source = (Source2) adapter.getItem(i);
            rows.add(source.icon + "/" + (source.title == null ? "" : source.name));
        }
        return rows;
    }

    private void clickRowMenu(String source, int item) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.source_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (source.equals(((Source2) list.getAdapter().getItem(i)).name)) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list.getWrappedList());
                row.findViewById(R.id.option_button).performClick();
                ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
                popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
                idle();
                return;
            }
        }
        throw new AssertionError(source + " isn't listed");
    }

    /** Answers yes to the framework's confirmation dialog that is shown. */
    private static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String snackbar() {
        View view = activity.findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    // The data

    private int count(android.net.Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private String column(String name) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SourceColumns.getContentUri(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(name));
        }
    }

    /** The image URL that the app's API holds for a feed, or null. */
    private static String storedImage(String feed) {
        try (Scanner in = new Scanner(new java.net.URL(api.getBaseUrl() + "source/img/?dataUrl=" + java.net.URLEncoder.encode(feed, "UTF-8")).openStream())) {
            String json = in.useDelimiter("\\A").next();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"imageUrl\":\"([^\"]*)\"").matcher(json);
            return m.find() ? m.group(1) : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // Time

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        assertFalse("timed out", true);
    }
}
